/*
 * Marks one entry of a named audio cache as downloaded and writes that cache back to private
 * storage. A map registered with AudioCacheService is changed in place, so memory and file agree;
 * otherwise the map is read from disk, or started empty when no file exists yet. Runs in the
 * foreground through AudioCacheSaver.enterForeground and answers through AudioCacheSaver.reply.
 */
package com.GalviTra.music;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one. SET_DOWNLOADED marks KEY as
 * downloaded to PATH in AUDIO_CACHE_FILENAME's registered map, or else in the map its file
 * holds, and writes that file. The reply, SAVED or ERROR, carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if (!"com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.music.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName, null);
                } catch (FileNotFoundException e) {
                    // No file yet: a fresh map is started, and the save below creates the file.
                    cache = new AudioCacheMap(null);
                }
            }
            // Path, cached flag and state are set in that order; setState reports the change to
            // the map's cacheListener when it has one.
            cache.setFileName(key, intent.getStringExtra("com.example.music.extra.PATH"));
            cache.setCached(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            // Any load or save failure, including an unreadable file, gives ERROR.
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, "com.example.music.AudioCacheUpdater.broadcast." + result, intent);
    }
}
