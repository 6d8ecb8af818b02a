/*
 * Saves one registered cache map to its file on the IntentService worker thread, one intent at a
 * time, running as a foreground service with a bare download notification. The outcome goes out as
 * a local broadcast whose action ends in the result name; unlike the loader's, it carries only
 * FILENAME.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * app-private storage. Broadcasts SAVED, CANCELLED (no map registered, or the service was stopped
 * first) or ERROR, with FILENAME. Started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String P = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.";

    /** Set when the service is stopped; the save running then is dropped. */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        // startForeground is called as soon as the service is created, as a service started by
        // startForegroundService must do within its time limit.
        super.onCreate();
        // The channel "audio_cache" is created by AudioCacheService, which starts this service.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        // stopped is checked only before writing; a write that has started runs to its end.
        if (map == null || stopped) {
            result = "CANCELLED";
        } else {
            try {
                // Written to the app-private file of the same name the map is registered under.
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(P + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
