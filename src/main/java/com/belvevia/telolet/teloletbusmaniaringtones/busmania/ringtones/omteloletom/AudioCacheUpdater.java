/*
 * Brings one entry of a cache file up to date on the IntentService worker thread, running in the
 * foreground with a bare download notification. It records the key's file name, the downloaded
 * flag and state DOWNLOADED, then saves the whole map; the outcome goes out as a local broadcast
 * that also passes on the autoplay extras.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the current one (action SET_DOWNLOADED): the
 * entry KEY of AUDIO_CACHE_FILENAME gets the file PATH and becomes DOWNLOADED, and the file is
 * written. The map is the one registered under that name, else the file's, else a new one.
 * Broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED (the service was stopped
 * first) or ERROR, with KEY. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String P = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.";

    /** Set when the service is stopped; the update running then is dropped. */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel "audio_cache" is created by AudioCacheService, which starts this service.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        String result;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A registered map is the live one, so its listeners hear of the change; a map read
            // from the file or made new has none.
            if (map == null) map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            // Checked after any read but before the entry changes, so a cancelled update leaves
            // both map and file as they were.
            if (stopped) {
                result = "CANCELLED";
            } else {
                // Example: a path ending in /audio_cache/x_song.mp3 stores only x_song.mp3.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                // Called after the path and flag are set, so a listener told of DOWNLOADED finds
                // both already in place.
                map.updateStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        // The broadcast goes out for every result, and always carries KEY, PATH and the autoplay
        // extras as given in the intent.
        Intent broadcast = new Intent(P + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.KEY", key);
        broadcast.putExtra(P + "extra.PATH", path);
        broadcast.putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false));
        broadcast.putExtra(P + "extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
