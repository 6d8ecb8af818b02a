/*
 * Declares the per-key progress and state updates a cache keeper takes, and the listener it tells
 * of state changes, as AudioCacheMap.updateStatus does.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * What a cache keeper offers for the entries of its current cache map.
 */
public interface AudioCacheController {

    void updateProgress(String key, int progress);

    void updateStatus(String key, CacheItem.CacheState status);

    /** Told of every change of an entry's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
