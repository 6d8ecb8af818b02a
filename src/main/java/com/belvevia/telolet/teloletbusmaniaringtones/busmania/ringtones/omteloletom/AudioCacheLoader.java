/*
 * Loads a cache file on the IntentService worker thread, one intent after another, and answers
 * each by a local broadcast whose action ends in the result name. A map whose read finishes after
 * the service has begun to be destroyed is thrown away rather than registered.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from app-private storage and registers the map with
 * AudioCacheService.registerCacheMap under that name. Broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED (the service was stopped while reading) or ERROR, with FILENAME and
 * MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Prefix of the extra names and broadcast actions, so a successful load is announced as P +
     * AudioCacheLoader.broadcast.LOADED.
     */
    private static final String P = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.";

    /** Set when the service is stopped; the load running then is dropped. */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        String result;
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.read(file);
                // The flag is checked only after the whole file has been read; a read under way is
                // not broken off.
                if (stopped) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                // A file cut short ends in an EOFException, which is an IOException and so reports
                // ERROR.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(P + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.FILENAME", filename);
        broadcast.putExtra(P + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
