/*
 * Answers each cache question from the external storage state alone, reading that state fresh on
 * every call.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.os.Environment;

/**
 * Whether the audio cache can be used. The cached files live on external storage (see
 * AudioCacheMap.getDirectory), so the answers follow its state; no Context is needed.
 */
final class CachePrefs {

    /**
     * No instances; every method is static.
     */
    private CachePrefs() {
    }

    /** Cached files can be read: external storage is mounted, read-write or read-only. */
    static boolean isCachingEnabled() {
        // Any other state, such as a removed or shared card, makes the cache unusable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Queued entries may download by themselves whenever downloads can be written. */
    static boolean isAutoDownloadEnabled() {
        // Gives the same answer as canDownload; there is no separate user setting.
        return canDownload();
    }

    /** Files can be downloaded into (and deleted from) the cache: external storage is mounted read-write. */
    static boolean canDownload() {
        // A read-only mount allows reading cached files but neither downloads nor deletes.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
