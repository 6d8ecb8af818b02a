/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus in a
 * field and in a private SharedPreferences file, so other components can poll it through
 * readStatus, isLoading, isExpanding and isBusy. Results go out as local broadcasts with filename,
 * playlist id or status extras. A loaded or expanded playlist becomes the static current playlist
 * that later EXPAND and SAVE requests use, so a LOAD has to succeed first. A CANCEL intent is
 * caught in onStartCommand on the calling thread, which flags the service and cancels the active
 * store or builder.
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

public class Audio111299_PlaylistManager
        extends IntentService
{
    /**
     * The worker thread assigns the store and builder, and onStartCommand and onDestroy read them
     * on the main thread to cancel them; volatile makes the latest instance visible there.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name into the STATUS extra, so callers set it before broadcasting.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so every later LOAD
     * handled by this instance, and every EXPAND that has a current playlist, reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a service instance, which IntentService stops once its queue
     * is empty.
     */
    private static Playlist currentPlaylist;

    public Audio111299_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio111299_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Prefix for every action and broadcast name; with its trailing dot removed it also names the
     * SharedPreferences file that holds the status.
     */
    public static String getPrefix()
    {
        return "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111299.PlaylistManager.";
    }

    /**
     * The max age of 0 makes loadPlaylist skip its staleness check, so any stored copy is
     * accepted; the one-day default applies only to LOAD intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio111299_PlaylistManager.class);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the store loads without cancelling or failing and the copy is
     * not stale, and on that path it also notifies AudioService. Otherwise it returns null,
     * setting STALE, NOT_FOUND or ERROR_LOADING, or leaving the caller's LOADING status when the
     * store cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // A new store per load, assigned to the field before loading so a CANCEL arriving during
        // the load marks this store.
        this.playlistStore = new Playlist.PlaylistStore();
        if (this.playlistStore != null)
        {
            try
            {
                // The clock is read before loading, so age is measured from the start of the load.
                // With maxAgeMillis = 86400000 and a copy stored 25 hours earlier, diff = 90000000
                // > maxAgeMillis, which gives STALE and null.
                long millis = System.currentTimeMillis();
                this.playlistStore.load(this, filename);

                // A cancelled or failed load returns null before the age check and read.
                if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed())
                {
                    return playlist;
                }

                // the stored copy is older than the allowed age (or dated in the future)
                long diff = millis - this.playlistStore.timestamp;
                if (maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis))
                {
                    this.setStatus(PlaylistStatus.STALE);
                }

                else
                {
                    // The stored data is read only after the age check passes.
                    playlist = this.playlistStore.read(this);

                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }

                return playlist;
            }
            catch (FileNotFoundException ffe)
            {
                // This catch has to come before the IOException catch because
                // FileNotFoundException is its subclass; a missing file maps to NOT_FOUND without
                // a stack trace.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves only a non-null playlist under a non-empty filename. Bad arguments and an IOException
     * both end at ERROR_SAVING with an error broadcast, while success returns early after the
     * SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so a CANCEL or onDestroy during the save acts on this store.
            playlistStore = new Playlist.PlaylistStore(playlist);

            if (playlistStore == null)
            {
                return;
            }
            try
            {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", filename);
                // broadcastManager is set in onCreate, which runs before any intent is handled.
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        // Reached only by invalid arguments or a failed save, because a successful save returns
        // above.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Static, so any context can read the status that setStatus stored. PlaylistStatus.valueOf
     * throws IllegalArgumentException if the stored name matches no constant, and UNKNOWN is
     * returned when no status has been written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Same file name that setStatus writes: the prefix without its trailing dot.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * commit writes synchronously, so a readStatus call elsewhere sees the new status as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = Audio111299_PlaylistManager.readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Busy means SAVING or EXPANDING; a LOADING status does not count.
     */
    static boolean isBusy(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = Audio111299_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * STATUS comes from the current status field. Filename and playlist id are added only when
     * they are non-null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A store that is loading or saving is cancelled unless the status is SAVING, so an active
     * save is not interrupted. A pending or running builder is always cancelled.
     */
    public void onDestroy()
    {
        if (this.status != PlaylistStatus.SAVING
                && this.playlistStore != null
                && (this.playlistStore.isLoading() || this.playlistStore.isSaving()))
            this.playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        if (this.playlistExpander != null && (this.playlistExpander.isPending()
                || this.playlistExpander.isRunning()))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            String action = intent.getAction();

            if ((getPrefix() + "action.LOAD").equals(action))
            {
                // The status becomes LOADING before the filename is checked, so pollers see work
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the sender gave no max age.
                long maxAgeMillis = intent.getLongExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails without touching the store.
                if (filename == null || "".equals(filename))
                {
                    Audio111299_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_LOADING);
                    Audio111299_PlaylistManager.this.broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result: even a playlist that did load is then
                // reported as CANCELLED_LOADING and not made current. A cancelled builder left
                // from an earlier EXPAND also counts.
                if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The current playlist is set before sending, so receivers that call
                        // getCurrentPlaylist see the new one.
                        Audio111299_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the store cancelled or failed without an exception.
                    Intent broadcast = new Intent();
                    broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS",
                            this.status.name());
                    broadcast.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if((getPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on the playlist from an earlier LOAD or EXPAND; with none it fails
                // below.
                Playlist base = currentPlaylist;
                if(base != null)
                {
                    String baseId = base.id;
                    // Each resource id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so senders have
                    // to supply all four.
                    int filesResId = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME");

                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test because "".equals(null) is false, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveExpandedAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;

                    // A CANCEL received earlier stops the expansion before any resources are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    }
                    else if(base != null)
                    {
                        Resources res = getResources();

                        if(res != null)
                        {
                            // The new playlist keeps the base id and name, copies description,
                            // author, tags and artwork, and takes its tracks from the four parallel
                            // arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(base.id, base.name);

                            if(playlistExpander != null)
                            {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.playlistExpander;
                                builder.description = base.description;
                                builder.author = base.author;
                                builder.tags = base.tags;
                                builder.artwork = base.artwork;
                                newPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during the build wins even if a playlist was produced, and that
                    // playlist is not made current.
                    if(this.playlistExpander != null && this.playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, baseId);
                    }
                    else
                    {
                        if(newPlaylist != null)
                        {
                            // Status is EXPANDED before AudioService is notified and the broadcast
                            // goes out. The optional save that follows can then change the status
                            // to SAVING, SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if(newPlaylist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                Audio111299_PlaylistManager.setCurrentPlaylist(newPlaylist);
                                broadcast.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            if(saveExpandedAfterExpanding)
                            {
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, baseId);
                        }
                    }
                }
                else
                {
                    // No current playlist, so the error broadcast carries neither a filename nor a
                    // playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if((getPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist; if there is none, savePlaylist reports ERROR_SAVING.
                savePlaylist(this.currentPlaylist, intent.getStringExtra(
                        "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME"));
            }
            else if((getPrefix() + "action.CANCEL").equals(action))
            {
                // noop
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches the
     * load, save or build in progress. The CANCEL intent is still passed on to the queue, where
     * onHandleIntent does nothing with it.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            this.cancelled = true;
            if(this.playlistStore != null)
            {
                this.playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }
            if(this.playlistExpander != null)
            {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
