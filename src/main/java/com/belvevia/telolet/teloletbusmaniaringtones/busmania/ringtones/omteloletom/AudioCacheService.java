/*
 * Keeps one active audio cache map, keyed by download URL, and drives its loading, saving and
 * downloads through helper services and local broadcasts. Calls such as enqueueDownload,
 * cancelDownload, deleteCachedFile and switchFilename update the map and start FileDownloader,
 * FileDeleteTask, AudioCacheLoader or AudioCacheSaver. The receivers registered in onCreate then
 * take those services' result broadcasts, update the map's state and re-send them as AudioCache
 * actions. Shared fields tie the steps together: savingFilename and loadingFilename drop duplicate
 * save or load requests, pendingUrls and activeDownloads decide when the last download has ended
 * so changes are saved and the foreground notification is dropped, and lastChangeTime against
 * lastSaveTime decides whether a save is needed. Maps reach the loader and saver through the
 * static filename registry, so startSaver registers the map before it starts the saver.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheController.StatusListener;
import com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheMap.DeleteListener;
import com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.CacheItem.CacheState;
import com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.FileDeleteTask.DeleteResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that manages the audio cache maps: it has them loaded
 * and saved by the loader and saver services, starts downloads of
 * the cached files and reports their state through local broadcasts.
 * <p>
 * Cache maps are registered by filename with
 * {@link #registerCacheMap(String, AudioCacheMap)} and retrieved
 * with {@link #getCacheMap(String)}.
 */
public class AudioCacheService extends Service
        implements AudioCacheController {

    //****** static constants

    /**
     * the shared preferences name
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * The map that every public accessor and download method works on. It is set to null in
     * onDestroy, which is why the accessors check it and fall back to empty results.
     */
    AudioCacheMap cacheMap;
    /**
     * Assigned in onCreate; every broadcast helper below uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * Built lazily by getNotificationBuilder and then reused, so each progress update changes the
     * same builder and reposts the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    //****** saving and loading hints
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Each receiver is null until onCreate registers it and is set back to null in onDestroy;
     * onCreate checks for null so a receiver is never registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * set to the filename being saved currently;
     * set back to empty string when finished; otherwise, start
     * of saveCache method will discard the request
     */
    private String savingFilename;

    /**
     * set to the filename being loaded currently;
     * set back to empty string when finished; otherwise, start
     * of loadCache method will discard the request
     */
    private String loadingFilename;
    /**
     * set to the filename queued to be loaded; it is loaded
     * once the running save has finished
     */
    private String queuedFilename;
    /**
     * set to the currently-active set of files being
     * made available; change by calling switchFilename
     */
    private String currentFilename;

    /**
     * the timestamp of the most recent change to the data
     */
    private long lastChangeTime;

    /**
     * used to update lastChangeTime and to broadcast status changes
     */
    private StatusListener statusCallback;
    /**
     * reports the results of deleting cached files
     */
    private DeleteListener deleteCallback;

    /**
     * the timestamp of the most recent save
     */
    private long lastSaveTime;

    //****** download bookkeeping
    private int activeDownloads;
    /**
     * URLs of downloads started by enqueueDownload or reported as DOWNLOADING, created lazily by
     * addPending and set back to null once it empties. Membership is read before a URL is removed,
     * because the count of active downloads is only lowered for local or pending URLs.
     */
    private Set<String> pendingUrls;
    /**
     * status listener
     */
    private StatusListener externalStatusListener;

    /**
     * deleteCallback is built before the first AudioCacheMap because the map takes it in its
     * constructor. statusCallback is built after it, so this first map gets its statusListener
     * only in onCreate. currentFilename starts empty, which makes the first switchFilename take
     * the merge path.
     */
    public AudioCacheService() {
        super();
        currentFilename = "";
        queuedFilename = "";
        // Receives results of file deletes started by the map: success becomes a DELETED
        // broadcast, failure an ERROR broadcast with a localized message that names the path.
        deleteCallback = new DeleteListener() {
            @Override
            public void onDeleteResult(String key, String path, boolean result) {
                if (result)
                    broadcastDeleted(key, path);
                else
                    broadcastErrorMessage(key,
                            getString(R.string.unable_to_delete_file, path));
            }
        };
        cacheMap = new AudioCacheMap(deleteCallback);
        // Every status change stamps lastChangeTime, which keeps hasChangedSinceSave true until
        // the next SAVED result, then sends STATUS_CHANGE with the enum name as STATUS and the key
        // as FILE, and finally notifies externalStatusListener.
        statusCallback = new StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheState status) {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.STATUS", status.name());
                intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILE", key);
                localBroadcaster.sendBroadcast(intent);
                // The field is copied once into a local so the null check and the call use the
                // same reference.
                StatusListener local = AudioCacheService.this.externalStatusListener;
                if (local != null) local.onStatusChanged(key, status);
            }
        };
    }

    /**
     * registers a cache map under a filename; a null cache map
     * removes the registration
     *
     * @param filename the filename by which the map is registered
     * @param cacheMap the cache map instance
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        // A null or empty filename is ignored. Because ConcurrentHashMap accepts no null values, a
        // null map is treated as a request to remove the entry: registerCacheMap("a", null) drops
        // "a".
        if (filename != null && filename.length() > 0) {
            // The registry is created on the first registration; until then getCacheMap returns
            // null for every name.
            if (sCacheMaps == null) sCacheMaps = new ConcurrentHashMap<>();
            if (sCacheMaps != null) {
                if (cacheMap != null) {
                    sCacheMaps.put(filename, cacheMap);
                } else {
                    sCacheMaps.remove(filename);
                }
            }
        }
    }

    //****** saving and loading

    /**
     * Retrieves a registered cache map.
     *
     * @param filename the filename by which the map is registered
     * @return the cache map instance, or null if none is registered
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty filename, before any registration, or for a name that
        // was never registered or has been removed.
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && sCacheMaps != null) {
            result = sCacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Starts a save of the current map under currentFilename only when a status has changed after
     * the last SAVED result; used when the last download ends and in onDestroy.
     */
    private void persistIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Stores "notfound_" + filename as true in this service's private preferences; mergeAndDelete
     * reads the same key and does not ask the loader for that file again. A null or empty filename
     * writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Static, so every instance of this service shares the same filename-to-map registry; null
     * until registerCacheMap first runs.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * Skips null or empty names, a null map, and a name already being saved. The map is registered
     * before the intent goes out so the saver can look it up by FILENAME; savingFilename then
     * blocks repeats until a SAVED, CANCELLED or ERROR broadcast for that name clears it.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0
                && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME", filename);
            savingFilename = filename;
            // ContextCompat.startForegroundService uses startForegroundService from Android O on
            // and plain startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename the active cache file. With no registered map, a new one (with the previous
     * map's entries if mergeLast is set) becomes current at once and the loader fills it later;
     * the LOADED result calls back here with mergeLast true. With a registered map, the listeners
     * are reattached, and if mergeLast is set the previous current map's entries are merged in.
     */
    private void setCurrentFile(String filename, boolean mergeLast) {
        AudioCacheMap local = getCacheMap(filename);
        // No registered map yet: the new map becomes current and is registered before startLoader,
        // so the map is in place while the loader fills the file's data.
        if (local == null) {
            local = new AudioCacheMap(deleteCallback);
            if (mergeLast && cacheMap != null)
                local.mergeFrom(cacheMap);
            cacheMap = local;
            local.statusListener = statusCallback;
            registerCacheMap(filename, local);
            startLoader(filename);
        } else {
            local.deleteListener = deleteCallback;
            local.statusListener = statusCallback;
            // The local != cacheMap test keeps a map from being merged into itself when the
            // registered map is already current.
            if (mergeLast && cacheMap != null && local != cacheMap)
                local.mergeFrom(cacheMap);
            cacheMap = local;
        }
        // currentFilename changes only after cacheMap has been swapped, in both branches.
        currentFilename = filename;
    }

    /**
     * Both timestamps start at 0, so this is false until the first status change; a change in the
     * same millisecond as the last save also reads as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    //**** download notification

    private NotificationCompat.Builder getNotificationBuilder() {
        // Uses the "audio_cache" channel that onCreate creates on Android O and later; ongoing and
        // alert-once so repeated progress updates do not make sound or vibrate again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the map that is current at the time of the call under the given name;
     * switchFilename relies on this by calling it before setCurrentFile swaps cacheMap.
     */
    private void saveCacheFor(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The set is created on first use; adding a URL that is already pending changes nothing.
     */
    private void addPending(String key) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(key);
    }

    /**
     * Sends ERROR with an empty FILE and no message, used when there is no specific key or text to
     * report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    // local method; starts up the loader service
    final void startLoader(String filename) {
        // Null or empty names, and the name already being loaded, are dropped. loadingFilename
        // stays set until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast for it clears it.
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A load of the queued name is now running, so the queue is cleared here and the saver
            // receiver does not start it a second time.
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    //***** interface methods

    public final void updateProgress(String key, int progress) {
        // Both forwarders do nothing once onDestroy has nulled cacheMap.
        if (cacheMap != null) cacheMap.updateProgress(key, progress);
    }

    public final void updateStatus(String key, CacheState status) {
        if (cacheMap != null) cacheMap.updateStatus(key, status);
    }

    //***** local broadcasts
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", key);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Forwards the downloaded flag to the current map; does nothing after onDestroy.
     */
    public final void setDownloaded(String filename, boolean downloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(filename, downloaded);
    }

    /**
     * Returns true when the URL is already pending, its cached file is on disk, or a download was
     * started; returns false with no map, a null or empty URL, or when CachePrefs.canDownload()
     * refuses a download.
     */
    public final boolean enqueueDownload(String filename, boolean overwrite,
                                         boolean autoplay, PendingIntent onFinish) {
        boolean result = false;
        // The pending check comes first, so a repeated request starts no second download and does
        // not raise activeDownloads; it returns true even with no map.
        if (isPending(filename)) return true;
        if (cacheMap != null && filename != null && filename.length() > 0) {
            boolean cached = false;
            // With overwrite set, the cache lookup is skipped. Without it, a cache entry alone is
            // not enough: if the file at its path is gone, cached stays false and the URL is
            // downloaded again.
            if (!overwrite && cacheMap.isCached(filename)) {
                String path = cacheMap.getPath(filename);
                if (new File(path).exists()) {
                    // Marks the entry READY and sends ALREADY_IN_CACHE with the existing path
                    // instead of downloading.
                    cacheMap.updateStatus(filename, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", filename);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(intent);
                    cached = true;
                    result = true;
                }
            }
            if (!cached) {
                if (CachePrefs.canDownload()) {
                    cacheMap.updateStatus(filename, CacheState.QUEUED);
                    // The cache directory is created before the path is built; the result of
                    // mkdirs is not checked.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // A new path is built and stored in the map before the intent is filled, so
                    // TO_PATH carries the value just stored.
                    String path = cacheMap.buildPath(filename);
                    cacheMap.setPath(filename, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", filename);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TO_PATH", cacheMap.getPath(filename));
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY", autoplay);
                    // Records which cache file was current when the download was queued;
                    // FileDownloaderReceiver compares it with currentFilename to decide whether
                    // the result belongs to the current map.
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TIMESTAMP", System.currentTimeMillis());
                    if (onFinish != null)
                        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY_INTENT", onFinish);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.OVERWRITE", overwrite);
                    ArrayList<String> bad = new ArrayList<>();
                    bad.add("text/html");
                    intent.putStringArrayListExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.UNACCEPTABLE_MIME_TYPES", bad);
                    startService(intent);
                    // The URL becomes pending and activeDownloads goes up only after the
                    // downloader is started; the receivers lower the count again on DOWNLOADED,
                    // CANCELLED or ERROR.
                    addPending(filename);
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    activeDownloads++;
                    // Runs as a foreground service under the same notification id that progress
                    // updates repost; the text stays empty until the first PROGRESS broadcast.
                    startForeground(R.id.audio_download_notification, notification);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Sends DELETED with the URL as FROM_URI and the removed file as TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", key);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE set; the LOADED handler
     * then merges and deletes it. The request is skipped for the current file and for any name
     * already marked not found. filename must not be null.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME", filename);
                intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Sends ERROR with both the key and a readable message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * filename must not be null. The same name as the current one returns at once. If no file is
     * current yet, the name is adopted with the existing entries merged in. Otherwise the current
     * map is registered and saved under its old name before the switch. Example: current "a",
     * switch to "b" saves "a" and then makes "b" current from the registry or from a fresh map
     * plus a load.
     */
    public final void switchFilename(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                } else {
                    registerCacheMap(currentFilename, cacheMap);
                    saveCacheFor(currentFilename);
                }
            }
            // Also reached when cacheMap is null, then with no save and no merge.
            setCurrentFile(filename, false);
        }
    }

    //******* download, delete and status methods

    final boolean isPending(String url) {
        // Null-safe: false when nothing is pending or the URL is null.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Plain download: no overwrite, no autoplay, no completion intent.
     */
    public final boolean download(String filename) {
        return enqueueDownload(filename, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL command; pendingUrls and activeDownloads are
     * left alone here and are updated when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheState status = cacheMap.getStatus(key);
            if (status == CacheState.QUEUED
                    || status == CacheState.DOWNLOADING) {
                Intent actionIntent =
                        new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.FileDownloader.action.CANCEL",
                                null, getApplicationContext(), FileDownloader.class);
                actionIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", key);
                actionIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TIMESTAMP", System.currentTimeMillis());
                actionIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(actionIntent);
            }
        }
    }

    /**
     * Returns false with no map, a null or empty name, when CachePrefs.canDownload() is false, or
     * when the entry is not cached; otherwise true, including when the path is empty and nothing
     * is done. An existing file is deleted by FileDeleteTask and the result arrives later through
     * the listener.
     */
    public final boolean deleteCachedFile(final String filename) {
        if (cacheMap != null && filename != null && filename.length() > 0
                && CachePrefs.canDownload() && cacheMap.isCached(filename)) {
            final String path = cacheMap.getPath(filename);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new DeleteResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            // On success the entry is marked not downloaded before its status is
                            // set to READY, and then DELETED is sent; a failure only sends an
                            // ERROR with the path.
                            if (result) {
                                cacheMap.setDownloaded(filename, false);
                                cacheMap.updateStatus(filename, CacheState.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                } else {
                    // the file no longer exists
                    cacheMap.setDownloaded(filename, false);
                    // No DELETED broadcast is sent on this path.
                    cacheMap.updateStatus(filename, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Returns CacheItem.empty() rather than null when no map is present.
     */
    public final CacheItem getItem(String filename) {
        if (cacheMap != null) return cacheMap.getItem(filename);
        return CacheItem.empty();
    }

    /**
     * With no map the lookups return false, false and an empty path.
     */
    public final boolean hasEntry(String filename) {
        if (cacheMap != null) return cacheMap.hasEntry(filename);
        return false;
    }

    public final boolean isCached(String filename) {
        if (cacheMap != null) return cacheMap.isCached(filename);
        return false;
    }

    public final String getPath(String filename) {
        if (cacheMap != null) return cacheMap.getPath(filename);
        return "";
    }

    /**
     * Sends LOADED with the file name for both a plain load and a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; it carries only the filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * On Android O and later the "audio_cache" channel must exist before a notification on it is
     * shown, so it is created here, quiet and hidden on the lock screen. Each receiver is
     * registered once, and the matching in-progress filename is reset so a stale name cannot block
     * a new save or load.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // set up local cache map callbacks
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusCallback;
        IntentFilter filter;
        // initialize the downloader receiver
        if (downloaderReceiver == null) {
            // The downloader receiver listens for DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and
            // ERROR.
            filter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }

        // initialize the cached file map save receiver
        if (saverReceiver == null) {
            // The saver receiver's registration also resets savingFilename.
            filter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        // initialize the cached file map loader receiver
        if (loaderReceiver == null) {
            // The loader receiver's registration also resets loadingFilename.
            filter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // initialize the cached file map updater receiver
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first so no broadcast is handled against a map being torn down.
     * Unsaved changes are then saved while cacheMap is still set. Finally the listeners are
     * detached, because the map may still be held in the static registry and would otherwise keep
     * calling into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        persistIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handles loader results. A plain LOADED for the current file adopts the loaded map. A
     * merge-and-delete LOADED folds the current entries into the other file's map, adopts it under
     * currentFilename, deletes the other file and marks it not found. CANCELLED, FILE_NOT_FOUND
     * and ERROR act only on the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (broadcastIntent.getBooleanExtra(
                            "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.MERGE_AND_DELETE", false)) {
                        // Example: with "b" current, mergeAndDelete("a") ends here:
                        // map_a.mergeFrom(map_b), map_a becomes current and is registered as "b",
                        // the file "a" is deleted, "notfound_a" is set and "a" leaves the
                        // registry.
                        if (filename != null
                                && filename.length() > 0
                                && !filename.equals(currentFilename)) {
                            // The map is taken from the registry by name, so nothing happens
                            // unless a map is registered under filename.
                            final AudioCacheMap loaded = getCacheMap(filename);
                            if (loaded != null) {
                                loaded.deleteListener = deleteCallback;
                                loaded.statusListener = statusCallback;
                                if (loaded != cacheMap) {
                                    if (cacheMap != null)
                                        loaded.mergeFrom(cacheMap);
                                }
                                cacheMap = loaded;
                                registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File mergedFile = getFileStreamPath(filename);
                                final String path = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    new FileDeleteTask(
                                            new MergeDeleteListener(AudioCacheService.this, path)
                                    ).execute(path);
                                }
                                // The not-found mark is written even if the file was already gone,
                                // so the same merge is not requested again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (sCacheMaps != null) {
                                        sCacheMaps.remove(filename);
                                    }
                                }
                                // Stamped by hand so the merged map counts as unsaved and the next
                                // persistIfChanged writes it under currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // setCurrentFile reads the registry: if a different map is registered
                        // under filename, the placeholder's entries are merged into it and it
                        // becomes current; if the placeholder is still registered, it simply stays
                        // current.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME");
                if (filename != null
                        && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME");
                // A merge request whose file is missing only records not found; a plain load of
                // the in-flight name sends a generic error and frees loadingFilename.
                if (broadcastIntent.getBooleanExtra(
                        "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null
                            && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME");
                // Errors of merge-and-delete loads are ignored; only the in-flight plain load is
                // reported and cleared.
                if (!broadcastIntent.getBooleanExtra(
                        "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null
                            && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    } // AudioCacheLoaderReceiver

    /**
     * Turns downloader broadcasts into map updates and AudioCache broadcasts. A result counts for
     * the current map when its AUDIO_CACHE_FILENAME matches currentFilename or the current map
     * already has the key. A DOWNLOADED for another cache file is forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            String localFilename = broadcastIntent
                    .getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUDIO_CACHE_FILENAME");
            // Example: a download queued while "a" was current and finishing after a switch to "b"
            // gives isLocal false.
            boolean isLocal = localFilename != null &&
                    localFilename.equals(currentFilename);
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isLocal || cacheMap.hasEntry(key))) {
                    String path = broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TO_PATH");
                    cacheMap.updateStatus(key, CacheState.DOWNLOADING);
                    // Marks the key pending so a repeated enqueueDownload for it returns early.
                    addPending(key);
                    AudioCacheService.this.broadcastDownloading(key, path);
                }
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isLocal || cacheMap.hasEntry(key)) {
                        String path = broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.updateStatus(key, CacheState.DOWNLOADED);
                        // The completion intent is sent only when AUTOPLAY is set; a
                        // CanceledException is ignored so the bookkeeping below still runs.
                        if (broadcastIntent.getBooleanExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY", false)) {
                            PendingIntent onFinish = broadcastIntent.getParcelableExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY_INTENT");
                            if (onFinish != null) {
                                try {
                                    onFinish.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed below, because isPending is false
                        // afterwards.
                        boolean counted = isLocal || isPending(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        if (counted) {
                            activeDownloads--;
                            // The count is clamped at 0. When the last counted download ends, the
                            // map is saved if it changed and stopForeground(true) removes the
                            // download notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isLocal) {
                        // the download belongs to another cache map; let the updater record it
                        String path = broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TO_PATH");
                        // The updater is started only when the cache filename, key and path are
                        // all non-empty. A key the current map also holds is then both updated
                        // above and forwarded here.
                        if (localFilename != null && localFilename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updater = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (broadcastIntent != null)
                                updater.putExtras(broadcastIntent.getExtras());
                            updater.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUDIO_CACHE_FILENAME", localFilename);
                            updater.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.KEY", key);
                            updater.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updater);

                        }
                    }
                }
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isLocal || cacheMap.hasEntry(key))) {
                    // Both sizes default to 0 when missing.
                    long progress = broadcastIntent.getLongExtra(
                            "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PROGRESS_BYTES", 0);
                    long max = broadcastIntent.getLongExtra(
                            "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TOTAL_BYTES", 0);
                    String path = broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TO_PATH");
                    // show only the file name part of the path
                    String filename = "";
                    int index = -1;
                    // Only the last path segment is shown, with a backslash as fallback separator:
                    // "/data/x/song.mp3" gives "song.mp3", and a null path gives an empty text.
                    if (path != null) {
                        filename = path;
                        index = filename.lastIndexOf('/');
                        if (index < 0) index = filename.lastIndexOf('\\');
                        if (index >= 0) filename = filename.substring(index + 1);
                    }
                    Notification notification = AudioCacheService.this.
                            getNotificationBuilder().setContentText(filename)
                            .setProgress((int) max, (int) progress, false).build();
                    // Reposting under the id used by startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A download for another cache file still ends here, so it is not left pending.
                    if (isLocal || cacheMap.hasEntry(key))
                        cacheMap.updateStatus(key, CacheState.CANCELLED);
                    // Local or pending downloads are closed out like a finished one: removed from
                    // pendingUrls and counted down, with a save and stopForeground once none
                    // remain.
                    if (isLocal || isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A download for another cache file still ends here, so it is not left pending.
                    if (isLocal || cacheMap.hasEntry(key))
                        cacheMap.updateStatus(key, CacheState.ERROR);

                    // A non-empty ERROR_MESSAGE is passed on with the key; otherwise the generic
                    // error broadcast is sent.
                    String message = broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(key, message);
                    } else {
                        broadcastError();
                    }
                    // Same countdown as for a cancelled download.
                    if (isLocal || isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    } // FileDownloaderReceiver

    /**
     * Closes out downloads that were forwarded to AudioCacheUpdater. SAVED runs the autoplay
     * intent and always re-sends DOWNLOADED; for every outcome the pending entry and active count
     * change only if this service still has the key pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PATH");
                    if (broadcastIntent.getBooleanExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY", false)) {
                        PendingIntent onFinish = broadcastIntent.getParcelableExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY_INTENT");
                        if (onFinish != null) {
                            try {
                                onFinish.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key is removed and counted down; once none remain, changes are
                    // saved and the foreground notification is removed.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update affects only the bookkeeping of a key that is still pending;
                // no broadcast is sent.
                String key = broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is handled the same way as a cancel and sends no broadcast.
                String key = broadcastIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    } // AudioCacheUpdaterReceiver

    /**
     * Takes saver results for the save in flight and ignores those for any other name. Each
     * outcome frees savingFilename and then starts a queued load if there is one. Only SAVED sets
     * lastSaveTime, so hasChangedSinceSave stays false until the next status change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Setting lastSaveTime to now makes hasChangedSinceSave false until a
                        // later change stamps lastChangeTime.
                        lastSaveTime = System.currentTimeMillis();
                        broadcastSaved(filename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            // startLoader itself clears queuedFilename when it starts the queued
                            // name; the next line clears it even when startLoader drops the
                            // request.
                            startLoader(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // A cancelled save leaves lastSaveTime unchanged, so the map still counts
                        // as changed.
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            startLoader(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // A failed save also leaves lastSaveTime unchanged and sends only the
                        // generic error.
                        broadcastError();
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            startLoader(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }

    } // AudioCacheSaverReceiver

    /**
     * handles the commands sent with startService
     *
     * @param intent  the intent specified in startService
     * @param flags   additional data about this request
     * @param startId the start ID
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with a non-null action; START and SET_ITEM are accepted and do
        // nothing.
        String action = intent.getAction();
        if (action.equals("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME");
            // A missing FILENAME falls back to the current file. With ONLY_IF_CHANGED set, the
            // save runs only if a status changed after the last save. Example: SAVE_CACHE without
            // FILENAME while "a" is current saves the current map as "a".
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            if (!intent.getBooleanExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave()) saveCacheFor(filename);
        } else if (action.equals("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME");
            // Same fallback to the current file; startLoader then drops an empty name or one
            // already loading.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoader(filename);
        } else if (action.equals("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD")) {
            // The result of enqueueDownload is not used here; success and failure are reported
            // through broadcasts.
            enqueueDownload(intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI"),
                    intent.getBooleanExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DELETE")) {
            // The delete result is likewise reported only through DELETED or ERROR broadcasts.
            deleteCachedFile(intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI"));
        }

        // return the action that we want Android to take
        // if the service is killed
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns true so that onRebind is called when clients
     * bind again.
     *
     * @param intent the unbind (closing) intent
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    //****** local broadcast convenience methods

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sends DOWNLOADING with the URL and target path, echoing the downloader's report for a key
     * the service accepted.
     */
    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", key);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

}
