package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The PlaylistManager IntentService loads, expands and saves Playlists on background threads.
 */
public class Audio111343_PlaylistManager extends IntentService {

    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Nothing in this
     * class clears it, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance: LOAD and EXPAND replace it, while EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;

    /** Broadcast Manager instance. */
    private LocalBroadcastManager broadcastManager;

    /** Store instance used to load or save a Playlist. */
    private volatile Playlist.PlaylistStore loader;

    /** Expander instance used to expand a Playlist. */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Creates a PlaylistManager IntentService instance.
     */
    public Audio111343_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio111343_PlaylistManager");
    }

    /**
     * Creates an Intent to load a Playlist.
     *
     * @param ctx
     *            Parent Context.
     * @param fileName
     *            Playlist file name to load.
     * @return Intent to use in startService().
     */
    static Intent createLoadIntent(final Context ctx, final String fileName) {
        final Intent intent = new Intent(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.action.LOAD",
                null,  ctx,  Audio111343_PlaylistManager.class);
        intent.putExtra(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                fileName);
        // An age limit of 0 disables the staleness check in load().
        intent.putExtra(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a Playlist from a file previously saved.
     *
     * @param fileName
     *            File name.
     * @param maxAge
     *            Max age of the playlist in milliseconds (0 for infinite).
     * @return Playlist loaded or null.
     */
    private Playlist load(final String fileName, final long maxAge) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand() and onDestroy() can cancel a read in progress.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                long age;

                loader.load(this, fileName);
                // A cancelled or failed read returns null without a new status, so the status
                // stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    age = now - loader.timestamp;
                    // A negative age means the stored timestamp is ahead of the clock; it is
                    // treated as stale too. For example, with maxAge 86400000 and a file saved 25
                    // hours ago, age is 90000000, so the result is STALE. A maxAge of 0 skips this
                    // check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // The playlist is too old to be reused.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException e) {
                // There is no previous playlist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                // There was an error loading the Playlist.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status of the playlist loading/expanding/saving operation.
     *
     * @param ctx
     *             Parent Context.
     * @return PlaylistStatus enumeration value.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                ctx.getSharedPreferences("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager",
                        android.content.Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf() throws IllegalArgumentException if the stored text is not a constant
                // of PlaylistStatus, for example after a constant is renamed.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getKeyPrefix() {
        // The action and broadcast names start with this prefix, but the extra keys do not: they
        // lack the "Audio111343." segment, so senders must use the exact extra strings.
        return "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.";
    }

    /**
     * Sets the current playlist instance.
     *
     * @param newPlaylist
     *            Playlist instance.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist
     *            Playlist instance.
     * @param fileName
     *            File name.
     */
    private void save(final Playlist playlist, final String fileName) {
        // Rejects a null playlist or a null or empty name before touching the store; the error
        // broadcast then carries no file name.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Now that we have a playlist, let's try saving it to a file.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistStore(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast a message to notify that the Playlist has been
                // saved.
                final Intent intent = new Intent();
                intent.setAction(
                        "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                        fileName);
                broadcastManager.sendBroadcast(intent);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Sets and saves the current status of the service.
     *
     * @param status
     *            PlaylistStatus enumeration value.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first; commit() then writes the preferences synchronously on the
        // calling thread, so readStatus() reflects the new value once this returns.
        this.status = status;

        final SharedPreferences prefs =
                getSharedPreferences("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager",
                        android.content.Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor;

        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message so that the connected activities know about the error.
     *
     * @param fileName
     *            Playlist file name, or null.
     * @param playlistId
     *            Playlist id, or null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        // Broadcast a message to notify that an error occurred.
        final Intent intent = new Intent();
        intent.setAction(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field, so callers must call setStatus() before this or receivers get
        // the previous state.
        intent.putExtra(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS",
                status.name());
        if (fileName != null) {
            intent.putExtra(
                    "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                    fileName);
        }
        if (playlistId != null) {
            intent.putExtra(
                    "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist instance.
     *
     * @return Playlist instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the playlist is being expanded by the service.
     *
     * @param ctx
     *             Parent Context.
     * @return True if it is currently expanding the playlist.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        // Reads the persisted status, so it reports the last recorded state even when no service
        // instance is running.
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist is being loaded or expanded by the service.
     *
     * @param ctx
     *             Parent Context.
     * @return True if it is currently loading or expanding the playlist.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist is being saved or expanded by the service.
     *
     * @param ctx
     *             Parent Context.
     * @return True if it is currently saving or expanding the playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts from this service go through the local manager and stay within the app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a write is in progress the store is left running, so destroying the service does
        // not mark a half-written save as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isSaving() || loader.isLoading())) {
                loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Resources res;
        Playlist playlist = null;
        String action;
        String[] files;
        String[] titles;
        String[] descr;
        String[] types;
        String fileName = null;
        String playlistId = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descrResId = 0;
        int typesResId = 0;
        // One day in milliseconds; LOAD falls back to it when the intent carries no max age.
        long maxAge = 86400000L;
        boolean saveAfterExpanding = false;

        if (intent != null) {
            action = intent.getAction();

            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.action.LOAD".equals(action)) {
                // Reset the status flags, and store the parameters.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME");
                maxAge = intent.getLongExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (fileName != null && !"".equals(fileName)) {
                    // If we have a playlist file name, let's load it.
                    playlist = load(fileName, maxAge);
                    // Cancellation takes priority even when load() returned a playlist, so no
                    // LOADED broadcast is sent and the current playlist is not replaced.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        // Broadcast a message to notify that the Playlist has
                        // been successfully loaded.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers can call getCurrentPlaylist() when
                        // they handle the message.
                        Audio111343_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(
                                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                                fileName);
                        broadcastIntent.putExtra(
                                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    // Broadcast a message to notify that the Playlist could
                    // not be loaded.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the field set by load(), not a local: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING if the store was cancelled or failed without
                    // throwing.
                    broadcastIntent.putExtra(
                            "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS",
                            status.name());
                    broadcastIntent.putExtra(
                            "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                            fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                // There is no playlist file name: report an error.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a concurrent setCurrentPlaylist() does not change the
                // playlist in use during this expansion. EXPAND needs a prior LOAD or
                // setCurrentPlaylist().
                final Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = original.id;
                // Each resource id defaults to 0; getStringArray(0) throws
                // Resources.NotFoundException, so all four extras are required.
                filesResId = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID", 0);
                descrResId = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                typesResId = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                fileName = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME");
                // Only an empty name is excluded here; a null name passes, and save() then reports
                // ERROR_SAVING after the EXPANDED broadcast.
                saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(
                        "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    // Now that we have a playlist and track data, let's expand it.
                    res = getResources();
                    if (res != null) {
                        // The expanded playlist keeps the original's id and name.
                        expander = new Playlist.PlaylistBuilder(original.id, original.name);
                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descr = res.getStringArray(descrResId);
                            types = res.getStringArray(typesResId);
                            // Initialize the builder with the parameters of the
                            // original Playlist.
                            expander.description = original.description;
                            expander.author = original.author;
                            expander.artwork = original.artwork;
                            expander.tags = original.tags;
                            playlist = expander.addTracks(files, titles, descr, types).build();
                        }
                    }
                }
                // Checked after the build, so a cancellation during addTracks() wins over a
                // finished playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify the audio service about the expansion.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Broadcast a message to notify that the Playlist has
                        // been successfully expanded.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting so receivers see the expanded playlist.
                        Audio111343_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(
                                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, moving the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        save(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none, save() reports ERROR_SAVING.
                playlist = currentPlaylist;
                fileName = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME");
                save(playlist, fileName);
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
     * store and builder while onHandleIntent is still busy with an earlier intent. stopSelf() also
     * drops queued intents that have not started; the CANCEL intent itself is still passed on and
     * does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Cancel the ongoing operation and stop the service itself.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
