/*
 * Holds one cache entry as plain public fields that other classes read and write directly; empty()
 * gives a fresh default entry.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * One entry of an audio cache map: the state of a track's download (or playback) and the name of
 * its file in the cache directory.
 */
public class CacheItem {

    /** The state of an entry; its name is what the status broadcasts carry. */
    public enum CacheState {
        /**
         * Receivers see these names as text, so renaming a constant changes what the broadcasts
         * carry.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True once the file has been downloaded completely. */
    public boolean downloaded;
    /** The file name relative to the cache directory ("" when none); AudioCacheService.getPath gives the file. */
    public String fileName = "";
    /**
     * NONE until the owner records a download or playback step.
     */
    public CacheState state = CacheState.NONE;
    /** The last progress (play position) recorded with updateProgress. */
    public int progress;

    /** An entry with no file and state NONE, for keys the map does not know. */
    static CacheItem empty() {
        // A new object on each call, so a caller may change it without affecting any other entry.
        return new CacheItem();
    }
}
