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
 * This class manages playlist loading, expanding and storing.
 * 
 * Intents published during loading/expanding broadcast events with the playlist id.
 * 
 * Expanding works on the current playlist, so it has to be done after loading.
 */
public class Audio111301_PlaylistManager extends IntentService
{
  /**
   * Kept in step with the stored status by setStatus; broadcastError reads it, so each error
   * broadcast carries the status set just before it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by onStartCommand on the main thread and read by the worker thread in onHandleIntent,
   * hence volatile.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the playlist outlives a service instance and is shared by LOAD, EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;

  public Audio111301_PlaylistManager()
  {
    super("Audio111301_PlaylistManager");
  }

  /**
   * Retrieves the status through the PlaylistManager's shared preferences. The status is stored in a way that makes
   * it persistent.
   * 
   * @return - the status
   */
  static PlaylistStatus getStatus(ContextWrapper c)
  {
    // UNKNOWN when nothing has been stored yet.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = c.getSharedPreferences("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains("STATUS"))
      {
        // The stored string must be a PlaylistStatus name; valueOf throws IllegalArgumentException
        // for anything else.
        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  /**
   * Stores the status through the PlaylistManager's shared preferences. The status is stored in a way that makes it
   * persistent.
   * 
   * @param pStatus
   *          - the new status
   */
  private void setStatus(PlaylistStatus pStatus)
  {
    status = pStatus;
    // Must use the same preferences name as getStatus, or readers will never see the stored value.
    SharedPreferences prefs = getSharedPreferences("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", pStatus.name());
        // commit writes synchronously, so a getStatus call right after this sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * @return - true if status is EXPANDING
   */
  static boolean isExpanding(ContextWrapper c)
  {
    return getStatus(c) == PlaylistStatus.EXPANDING;
  }

  /**
   * @return - true if status is either LOADING or EXPANDING
   */
  static boolean isLoading(ContextWrapper c)
  {
    PlaylistStatus i = getStatus(c);
    // EXPANDING counts as loading here and as saving in isSaving, so either check reports an
    // expand in progress.
    return i == PlaylistStatus.LOADING || i == PlaylistStatus.EXPANDING;
  }

  /**
   * @return - true if status is either SAVING or EXPANDING
   */
  static boolean isSaving(ContextWrapper c)
  {
    PlaylistStatus i = getStatus(c);
    return i == PlaylistStatus.SAVING || i == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns the prefix used for all intents published by PlaylistManager
   * 
   * @return - the prefix
   */
  public static String getIntentPrefix()
  {
    return "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.";
  }

  /**
   * Builds an intent used to load a playlist
   * 
   * @return - the intent
   */
  static Intent newLoadIntent(Context context, String pFilename)
  {
    Intent result = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.action.LOAD", null, context, Audio111301_PlaylistManager.class);
    result.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", pFilename);
    // A max age of 0 turns the age check off. An intent without this extra gets 86400000 ms (24
    // hours) instead.
    result.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return result;
  }

  /**
   * Sets the current playlist which is used as input by the expand and save actions
   */
  static void setCurrentPlaylist(Playlist p)
  {
    currentPlaylist = p;
  }

  /**
   * Gets the current playlist which is set after loading and expanding.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Loads a playlist. This is done synchronously.
   * 
   * @param pFilename
   *          - the filename
   * @param pMaxAge
   *          - if positive and the playlist is older than this value, it will be rejected
   * @return - the playlist on success, null on failure
   */
  private Playlist loadPlaylist(String pFilename, long pMaxAge)
  {
    Playlist result = null;

    // Kept in a field so onStartCommand and onDestroy can cancel it from another thread.
    loader = new Playlist.PlaylistStore();
    if (loader != null)
    {
      PlaylistStatus failure = null;
      try
      {
        // Taken before loading, so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        loader.load(this, pFilename);

        // Returns null without a status of its own; the caller reports CANCELLED_LOADING when the
        // store reports finished.
        if (loader.isCancelled() || loader.hasFailed())
        {
          return null;
        }
        long age = now - loader.timestamp;
        // A negative age means a modification time in the future, and it is rejected too. Example:
        // with max 86400000 and a file modified 25 hours ago, age 90000000 exceeds it and the
        // result is STALE.
        if (pMaxAge > 0 && (age < 0 || age > pMaxAge))
        {
          setStatus(PlaylistStatus.STALE);

          return null;
        }
        result = loader.read(this);
        // FRESH is set only after build returns, so a throwing build leaves an error status
        // instead.
        setStatus(PlaylistStatus.FRESH);
        // signal AudioService that we have a (newly loaded) playlist
        AudioService.onPlaylistLoaded(result);

      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is an IOException, so it has to be caught before the general
        // handler.
        failure = PlaylistStatus.NOT_FOUND;

      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      // Only the catch blocks set failure; the STALE and FRESH paths keep the status they already
      // set.
      if (failure != null)
      {
        setStatus(failure);
      }
    }
    return result;
  }

  /**
   * Broadcasts an error.
   * 
   * @param pFilename
   *          - Optional filename responsible for error, null if none (e.g. for expander errors)
   * @param pPlaylistId
   *          - Optional playlist id, null if none
   */
  private void broadcastError(String pFilename, String pPlaylistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers set the status before calling, so receivers get the reason for the error.
    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS", status.name());
    if (pFilename != null)
    {
      intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", pFilename);
    }
    if (pPlaylistId != null)
    {
      intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID", pPlaylistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Saves a playlist
   * 
   * @param pPlaylist
   *          - the playlist to save
   * @param pFilename
   *          - the filename for saving
   */
  private void savePlaylist(Playlist pPlaylist, String pFilename)
  {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING.
    if (pPlaylist != null && pFilename != null && !"".equals(pFilename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the field, so a CANCEL or onDestroy now targets this save.
      loader = new Playlist.PlaylistStore(pPlaylist);
      if (loader != null)
      {
        try
        {
          loader.save(this, pFilename);
          setStatus(PlaylistStatus.SAVED);

          Intent intent = new Intent();
          intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", pFilename);
          broadcastManager.sendBroadcast(intent);

          // Returning here skips the error reporting at the end of the method.
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    // if we don't return in above code, we have an error
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(pFilename, null);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The store is not cancelled while the status is SAVING, so a save in progress is left to
    // finish.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
    {
      loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent pIntent)
  {
    // Runs on the IntentService worker thread, one intent at a time.
    if (pIntent != null)
    {
      final String action = pIntent.getAction();

      if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.action.LOAD".equals(action))
      {

        // Set before loading, so isLoading is true for the whole load.
        setStatus(PlaylistStatus.LOADING);

        Playlist playlist = null;
        String filename = pIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME");
        long maxAge = pIntent.getLongExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if (filename != null && !"".equals(filename))
        {
          playlist = loadPlaylist(filename, maxAge);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Checked after the load, so a cancel during loading overrides the FRESH or STALE status
        // and suppresses the loaded broadcast.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent intent = new Intent();
            intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only on a successful load; a failed load keeps the previous
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
          }
        }
        else
        {
          Intent intent = new Intent();
          intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the store gave
          // up without an exception.
          intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS", status.name());
          intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(intent);
        }

      }
      else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding needs a playlist from an earlier load or setCurrentPlaylist; without one it
        // ends with ERROR_EXPANDING and no playlist id.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // Each of the four ids must name a string-array resource; getStringArray throws
          // Resources.NotFoundException for the default 0.
          int filesResId = pIntent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = pIntent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = pIntent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = pIntent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveAs = pIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME");
          // An empty name disables saving, but a missing name still passes here and savePlaylist
          // then reports ERROR_SAVING.
          boolean saveAfterExpanding = pIntent.getBooleanExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(saveAs);

          Playlist expanded = null;
          // A CANCEL received earlier skips building altogether.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              if (expander != null)
              {
                String resourceFiles[] = resources.getStringArray(filesResId);
                String resourceTitles[] = resources.getStringArray(titlesResId);
                String resourceDescriptions[] = resources.getStringArray(descriptionsResId);
                String resourceTrackTypes[] = resources.getStringArray(trackTypesResId);
                // the expanded playlist keeps the current playlist's resource sources (used for saving)
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.artwork = playlist.artwork;
                expander.tags = playlist.tags;
                expanded = expander.addTracks(resourceFiles, resourceTitles, resourceDescriptions, resourceTrackTypes).build();
              }
            }
          }
          // An expander that reports finished after build counts as cancelled, and nothing is
          // published or saved.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before currentPlaylist is replaced below.
            AudioService.onPlaylistExpanded(expanded);

            if (expanded != null)
            {
              Intent intent = new Intent();
              intent.setAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              // Later SAVE and EXPAND intents work on the expanded playlist.
              currentPlaylist = expanded;
              intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              broadcastManager.sendBroadcast(intent);
            }
            if (saveAfterExpanding)
            {
              // Runs after the expanded broadcast and sends its own SAVED or ERROR broadcast.
              savePlaylist(expanded, saveAs);
            }
          }
          else
          {
            // if we don't return in above code, we have an error
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }

        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever the last load or expand left; a null playlist ends in ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String saveAs = pIntent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, saveAs);
      }
      else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.action.CANCEL".equals(action))
      {
        // see onStartCommand()
      }
    }
  }

  /**
   * Custom method of handling service commands so that we can abort immediately without processing the intent queue
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL reaches work that is
    // already running.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.action.CANCEL".equals(action))
      {
        // work already running is told to stop
        cancelled = true;
        if (loader != null)
        {
          loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        }

        if (expander != null)
        {
          expander.cancel();
        }
        // stopSelf only removes queued intents; the flags above stop the running work
        stopSelf();
      }
    }

    // The intent is still queued, CANCEL included; onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

}
