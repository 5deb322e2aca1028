/*
 * Saves one registered audio cache map to private storage on IntentService's worker thread and
 * runs as a foreground service while doing so. It also holds two helpers the other services share:
 * enterForeground, which they call from onCreate, and reply, through which every result goes out
 * as a local broadcast with the request's extras attached.
 */
package com.GalviTra.music;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the private file of
 * that name, and replies SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, a service must call startForeground at once. The
     * notification shares the "audio_cache" channel that AudioCacheService creates.
     */
    static void enterForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name)).setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    /** Sends the reply with the request's extras. */
    static void reply(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // Added so receivers whose filters list CATEGORY_DEFAULT, as the activity's filter does,
        // match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so a receiver can tell which file or URI the reply is
        // about.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, so it lands within the start deadline.
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        // With no map under that name nothing is written, and any file on disk is left as it was.
        if (cache == null) {
            result = "ERROR";
        } else {
            try {
                cache.save(this, fileName);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        reply(this, "com.example.music.AudioCacheSaver.broadcast." + result, intent);
    }
}
