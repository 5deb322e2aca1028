/*
 * Callback through which AudioCacheMap.setState reports a real change of an entry's state.
 */
package com.GalviTra.music;

/**
 * Told when an entry of an AudioCacheMap changes state.
 */
public interface CacheListener {
    void onStatusChanged(String fileName, CacheItem.CacheState state);
}
