/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, with the work chosen by the LOAD, EXPAND, SAVE or CANCEL action. Each step writes a
 * PlaylistStatus to the status field and to private SharedPreferences, so other components can
 * check progress through readStatus and the is* helpers without binding to the service. Results go
 * out as local broadcasts. A loaded or expanded playlist is kept in a static field, so EXPAND and
 * SAVE need an earlier successful LOAD or a setCurrentPlaylist call. CANCEL is caught in
 * onStartCommand, which flags the service and cancels the store and builder while work is still
 * running.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio111325_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance within the process and is shared by every
     * intent; EXPAND reads it and SAVE saves it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, so volatile makes the write visible; nothing in this class sets it back to
     * false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy and onStartCommand change its mode on the main thread while the
     * worker is loading or saving with it.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Holds the last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, so the status must be set before those run.
     */
    private volatile PlaylistStatus status;

    /**
     * With a max age of 0, loadPlaylist accepts the stored playlist at any age. The action and
     * extra keys must match the strings onHandleIntent compares exactly, including their different
     * "Audio111325.PlaylistManager" and "PlaylistManager.extra" prefixes.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.action.LOAD", null, context, Audio111325_PlaylistManager.class);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the stored playlist, or null. When it returns null, the status is STALE, NOT_FOUND
     * or ERROR_LOADING, or stays at LOADING as set by the caller if the store reports it was
     * cancelled or failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistStore();
        if (this.store != null) {
            loading: {
                PlaylistStatus errorStatus;
                try {
                    // The time is taken before loading, so time spent reading the file does not
                    // count toward the age.
                    long now = System.currentTimeMillis();
                    this.store.load(this, fileName);
                    if (this.store.isCancelled() || this.store.hasFailed()) {
                        return null;
                    }

                    // A non-positive maximum age accepts the stored playlist however old it is
                    long age = now - this.store.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp two days old, age is
                    // 172,800,000, which is more than the limit, so the status is STALE. A
                    // negative age, from a timestamp later than now, is also treated as stale.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = this.store.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    // Leaving the labelled block skips the setStatus below, which only the catch
                    // branches reach, each with errorStatus assigned.
                    break loading;
                } catch (FileNotFoundException e) {
                    errorStatus = PlaylistStatus.NOT_FOUND;
                } catch (IOException e) {
                    e.printStackTrace();
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }

                this.setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string must be a
     * PlaylistStatus constant name, since valueOf throws IllegalArgumentException for any other
     * value.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public Audio111325_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio111325_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty fileName falls through to ERROR_SAVING and an error
     * broadcast, as does an IOException from save. On success it sends PLAYLIST_SAVED with the
     * file name and returns.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);
            if (this.store != null) {
                try {
                    this.store.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, (String) null);
    }

    /**
     * commit writes synchronously, so a readStatus call from another component after this returns
     * sees the new value. The preferences name must match the one in readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * Sends the current status with a FILENAME or PLAYLIST_ID extra only when the value is
     * non-null; receivers must treat both extras as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            broadcast.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, so this returns true during either phase.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast in this class has a manager
        // to send through.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is still loading or saving is marked cancelled, except while the status is
        // SAVING, so a save that is under way is not cut short by destruction.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isLoading() || this.store.isSaving())) {
            this.store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        }

        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcast;
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent, since
                // createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Any one of three cancel signals (the service flag, a cancelled store or a
                    // cancelled builder) turns even a successful load into CANCELLED_LOADING.
                    if (!this.cancelled && (this.store == null || !this.store.isCancelled()) && (this.builder == null || !this.builder.isCancelled())) {
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is set before the broadcast goes out, so
                            // receivers can call getCurrentPlaylist when they handle it.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcast = new Intent();
                            broadcast.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING if the store was cancelled or failed without raising an
                            // exception.
                            broadcast.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", fileName);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, (String) null);
                    }
                } else {
                    // Reached for a missing or empty FILENAME extra; no file access is tried.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, (String) null);
                }
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on the static current playlist, so without an earlier load it ends
                // at once with ERROR_EXPANDING.
                Playlist source = getCurrentPlaylist();
                if (source == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String) null, (String) null);
                    return;
                }

                String playlistId = source.id;
                // The four ids default to 0 and must name string-array resources, because
                // Resources.getStringArray throws Resources.NotFoundException for an unknown id.
                int filesResId = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME");
                // Saving runs only if the flag is true and the name is not empty; a null name
                // still passes this test and is then rejected by savePlaylist.
                boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                Resources resources;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String) null, source.id);
                    return;
                } else if (source != null) {
                    resources = this.getResources();
                    if (resources != null) {
                        // The new builder copies the id, name and metadata of the source and takes
                        // its tracks from four string arrays passed to addTracks.
                        this.builder = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (this.builder != null) {
                            Playlist.PlaylistBuilder expander = this.builder;
                            expander.description = source.description;
                            expander.author = source.author;
                            expander.artwork = source.artwork;
                            expander.tags = source.tags;
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander = this.builder.addTracks(files, titles, descriptions, trackTypes);
                            expanded = expander.build();
                        }
                    }
                }

                // Checked after build, because a CANCEL handled by onStartCommand on the main
                // thread can cancel the builder while it is still running.
                if (this.builder != null && this.builder.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String) null, playlistId);
                    return;
                }

                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        broadcast = new Intent();
                        broadcast.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Replacing the static playlist means a later SAVE intent writes the
                        // expanded version rather than the one loaded before.
                        setCurrentPlaylist(expanded);
                        broadcast.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        // savePlaylist sends its own PLAYLIST_SAVED or error broadcast after
                        // PLAYLIST_EXPANDED, and changes the status from EXPANDED to SAVING, then
                        // to SAVED or ERROR_SAVING.
                        this.savePlaylist(expanded, fileName);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String) null, playlistId);
                }
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING
                // when they are not.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, fileName);
            } else {
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.action.CANCEL".equals(action);
            }

        }
    }

    // Cancellation is handled here because onHandleIntent only runs queued intents one at a time
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent is delivered, not when it is dequeued, so it can
        // reach a load, build or save that is already in progress.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
                }

                if (this.builder != null) {
                    this.builder.cancel();
                }

                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // does no work for it.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
