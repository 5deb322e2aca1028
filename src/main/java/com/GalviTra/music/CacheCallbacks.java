/*
 * Operations a client bound to the cache service can call: starting and deleting downloads, and
 * reading or setting an entry's keep flag, progress and state by source URI.
 */
package com.GalviTra.music;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface CacheCallbacks {
    boolean download(String fileName, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent);

    boolean downloadDefault(String fileName);

    boolean deleteDownload(String fileName);

    void setKeep(String fromUri, boolean keep);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.CacheState state);

    CacheItem getItem(String fromUri);

    boolean hasEntry(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);
}
