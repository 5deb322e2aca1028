/*
 * Loads a saved audio cache map from private storage on IntentService's worker thread and
 * registers it with AudioCacheService under its file name. The outcome goes out as a local
 * broadcast through AudioCacheSaver.reply, with one action per result.
 */
package com.GalviTra.music;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME, registers its map with AudioCacheService.putCache and replies
 * LOADED; FILE_NOT_FOUND when the file is missing, ERROR when it can't be read. Every reply
 * carries the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
        String result = "LOADED";
        try {
            // A file that exists but cannot be parsed also ends in ERROR, because load turns that
            // into an IOException; putCache runs only on success.
            AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName, null));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, "com.example.music.AudioCacheLoader.broadcast." + result, intent);
    }
}
