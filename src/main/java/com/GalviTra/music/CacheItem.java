/*
 * Mutable record held by AudioCacheMap; its public fields are set directly by the map's setters
 * and by load.
 */
package com.GalviTra.music;

/**
 * One entry of an AudioCacheMap: where a track is downloaded to, whether it is kept there, and
 * how its download stands.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public boolean cached;
    public CacheState state = CacheState.READY;
    /**
     * save does not write progress, so a loaded entry starts at 0.
     */
    public int progress;

    /** No path, not cached, READY. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
