/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on the service's worker thread, while CANCEL is caught earlier in onStartCommand on the main
 * thread. A load reads a stored playlist into the static currentPlaylist. An expand rebuilds that
 * playlist from four string-array resources and can save the result. A save writes currentPlaylist
 * to a file. Progress is kept both in the volatile status field and in private shared preferences,
 * so the static helpers can read it without a service instance, and results go out as local
 * broadcasts.
 */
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

public class Audio111290_PlaylistManager extends IntentService {

    /**
     * Actions are matched and broadcast as ACTION_PREFIX plus the short names below, and extras
     * are keyed as EXTRA_PREFIX plus the short names. The two prefixes differ, so each kind of key
     * must be built with its own prefix or lookups will miss.
     */
    private static final String ACTION_PREFIX = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.";

    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";

    private static final String EXTRA_FILENAME = "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "extra.STATUS";

    static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * Preferences file and key that hold the name of the last PlaylistStatus passed to setStatus.
     */
    private static final String PREFS_NAME = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written by setStatus on the worker thread and read by onDestroy and broadcastError; it is
     * volatile so the main thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Store and builder are replaced by new instances on each load, save or expand. They are
     * volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
     * one the worker thread is using.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set when a CANCEL intent arrives and not cleared anywhere in this class, so every later LOAD
     * and EXPAND handled by the same instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single intent and service instance within the process.
     * LOAD sets it, EXPAND reads and replaces it, SAVE reads it, and outside callers reach it
     * through the accessors.
     */
    private static Playlist currentPlaylist;

    public Audio111290_PlaylistManager() {
        super("Audio111290_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent for this service. The max age extra is 0, and loadPlaylist skips
     * the staleness check when maxAgeMillis is not positive, so loads started this way never end
     * as STALE.
     */
    static Intent createLoadIntent(
        Context context,
        String filename
    ) {
        Intent intent = new Intent(
            getActionPrefix() + ACTION_LOAD,
            null,
            context,
            Audio111290_PlaylistManager.class
        );

        intent.putExtra(
            EXTRA_PREFIX + EXTRA_FILENAME,
            filename
        );

        intent.putExtra(
            EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS,
            0L
        );

        return intent;
    }

    /**
     * Reads the status persisted by setStatus, returning UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(
        ContextWrapper contextWrapper
    ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        );

        if((prefs != null) && prefs.contains(PREFS_STATUS)) {
            // The stored name is turned back into the enum; a string that names no constant makes
            // valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(
                prefs.getString(
                    PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()
                )
            );
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(
        Playlist playlist
    ) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(
        ContextWrapper wrapper
    ) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(
        ContextWrapper wrapper
    ) {
        PlaylistStatus status = readStatus(wrapper);

        return (
            (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)
        );
    }

    static boolean isSavingOrExpanding(
        ContextWrapper wrapper
    ) {
        PlaylistStatus status = readStatus(wrapper);

        return (
            (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast in this class goes through this field, and IntentService calls onCreate
        // before any onHandleIntent, so it is set in time.
        broadcastManager =
            LocalBroadcastManager.getInstance(this);
    }

    /**
     * Dispatches on the full prefixed action string. A null intent, CANCEL and any unknown action
     * do nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {
            final String action = intent.getAction();

            if((getActionPrefix() + ACTION_LOAD).equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                // A missing max age extra defaults to one day; createLoadIntent always supplies 0
                // instead.
                long maxAgeMillis = intent.getLongExtra(
                    EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS
                );

                // A missing or empty filename fails at once with ERROR_LOADING; when the filename
                // is null, the error broadcast carries no filename extra.
                if((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A set cancel flag, a cancelled store or a cancelled builder is reported as
                    // CANCELLED_LOADING, even if a playlist was read.
                    if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist == null) {
                        // Reached after a STALE, NOT_FOUND or ERROR_LOADING result, or when the
                        // store failed and the status is still LOADING. The status name in the
                        // broadcast tells receivers which case it was.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // that calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();

                // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist. Without
                // one it ends with ERROR_EXPANDING and a broadcast carrying neither filename nor
                // id.
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // A missing resource id extra reads as 0, which names no resource, so
                    // getStringArray in expandPlaylist throws Resources.NotFoundException; all
                    // four ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                    // An empty filename turns saving off even when requested. A null filename
                    // still reads the flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename)) ?
                        false : intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;

                    // This flag only catches a cancel that arrived before expansion started. A
                    // cancel during expansion is seen through playlistExpander below.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(
                            playlist,
                            filesResId,
                            titlesResId,
                            descriptionsResId,
                            trackTypesResId
                        );
                    }

                    // The builder is checked first, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist; currentPlaylist is
                        // replaced with it only afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers read
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if((getActionPrefix() + ACTION_SAVE).equals(action)) {
                // SAVE writes whatever currentPlaylist holds. With no playlist, or a missing or
                // empty filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    getCurrentPlaylist(),
                    intent.getStringExtra(
                        EXTRA_PREFIX + EXTRA_FILENAME
                    )
                );
            } else if((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId
    ) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker thread is still busy with an earlier intent instead of waiting its turn.
        if((intent != null) && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
            cancelled = true;

            if(playlistStore != null) {
                playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }

            if(playlistExpander != null) {
                playlistExpander.cancel();
            }

            // The stop request leads to onDestroy, which cancels any store or builder still
            // active.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING, the store is left running so a write in progress can finish.
        // Otherwise a store that is loading or saving is marked CANCELLED.
        if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        }

        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    private Playlist loadPlaylist(
        String filename,
        long maxAgeMillis
    ) {
        Playlist playlist = null;

        // Each load gets a fresh store, published in the volatile field before load starts so a
        // concurrent cancel can reach it.
        playlistStore = new Playlist.PlaylistStore();

        if(playlistStore != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long started = System.currentTimeMillis();

                playlistStore.load(
                    this,
                    filename
                );

                // If the store was cancelled or failed during load, this returns null and leaves the
                // status at LOADING.
                if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with started = 1,000,000,000, timestamp = 900,000,000 and
                    // maxAgeMillis = 86,400,000, age is 100,000,000, which exceeds the limit, so
                    // the data is STALE. A negative age, meaning timestamp is later than now, also
                    // counts as stale.
                    long age = (started - playlistStore.timestamp);

                    if((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // read runs only for data within the age limit. AudioService is told about
                        // the playlist before onHandleIntent sends the LOADED broadcast.
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException ex) {
                // A missing file gets its own status. Both this case and other I/O errors return
                // null, which leads to the NOT_LOADED broadcast unless the load was cancelled.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Keeps the id and name, copies description, tags, artwork and author, and takes the entries
     * from four parallel string arrays.
     */
    private Playlist expandPlaylist(
        Playlist playlist,
        int filesResId,
        int titlesResId,
        int descriptionsResId,
        int trackTypesResId
    ) {
        Playlist newPlaylist = null;

        Resources resources = getResources();

        if(resources != null) {
            // The builder is published in the volatile field before the arrays are read, so
            // onStartCommand or onDestroy can cancel it while tracks are added.
            playlistExpander = new Playlist.PlaylistBuilder(
                playlist.id,
                playlist.name
            );

            if(playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                playlistExpander.description = playlist.description;
                playlistExpander.tags = playlist.tags;
                playlistExpander.artwork = playlist.artwork;
                playlistExpander.author = playlist.author;

                newPlaylist = playlistExpander.addTracks(
                    files,
                    titles,
                    descriptions,
                    trackTypes
                ).build();
            }
        }

        return newPlaylist;
    }

    private void savePlaylist(
        Playlist playlist,
        String filename
    ) {
        // A null playlist, or a null or empty filename, fails before any store is created, with an
        // ERROR_SAVING broadcast.
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set again here because the EXPAND path calls this method without passing
            // through the SAVE branch.
            setStatus(PlaylistStatus.SAVING);

            // The store wrapping the playlist replaces any store left over from a load, so
            // onDestroy checks this one.
            playlistStore = new Playlist.PlaylistStore(playlist);

            if(playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch(IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory status and writes its name to preferences. commit writes
     * synchronously, so the static readStatus helpers see each status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        );

        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if(prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, which tells receivers which failure or
     * cancel occurred. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(
        String filename,
        String playlistId
    ) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(
            getActionPrefix() + BROADCAST_ERROR
        );

        broadcastIntent.addCategory(
            Intent.CATEGORY_DEFAULT
        );

        broadcastIntent.putExtra(
            EXTRA_PREFIX + EXTRA_STATUS,
            status.name()
        );

        if(filename != null) {
            broadcastIntent.putExtra(
                EXTRA_PREFIX + EXTRA_FILENAME,
                filename
            );
        }

        if(playlistId != null) {
            broadcastIntent.putExtra(
                EXTRA_PREFIX + EXTRA_PLAYLIST_ID,
                playlistId
            );
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
