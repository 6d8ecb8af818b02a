/*
 * Runs playlist loads, expansions and saves one at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts. Each step sets a PlaylistStatus that is kept in a
 * field and also written to SharedPreferences, so the static helpers can query progress without a
 * service instance. A successful load or expand stores the result in the static currentPlaylist,
 * and expand and save both work from it, so a load or setCurrentPlaylist must come first. A cancel
 * request is handled in onStartCommand, which flags the running store and builder so that the
 * worker sees it.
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

public class Audio111296_PlaylistManager extends IntentService {
	/**
	 * Receivers must read extras with these same constants, because each key is built from this
	 * prefix.
	 */
	private static final String EXTRA_PREFIX = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra";
	public static final String ACTION_PREFIX = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.action";
	public static final String BROADCAST_PREFIX = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.broadcast";
	public static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + ".EXPAND";
	public static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + ".LOAD";
	public static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + ".SAVE";
	public static final String ACTION_TASK_CANCEL = ACTION_PREFIX + ".CANCEL";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	/**
	 * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms. It is used when a load intent carries no max
	 * age.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	public static final String SHARED_PREF_NAME = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager";
	public static final String SHARED_PREF_STATUS = "STATUS";
	/**
	 * Static, so the list outlives each intent and service instance within the process.
	 */
	private static Playlist currentPlaylist;
		
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so that onStartCommand and onDestroy can reach an operation that is still
	 * running.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	public Audio111296_PlaylistManager() {
		super("Audio111296_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio111296_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * ACTION_PREFIX, BROADCAST_PREFIX and SHARED_PREF_NAME all begin with this string, without its
	 * trailing dot in SHARED_PREF_NAME's case.
	 */
	public static String getPrefix() {
		return "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.";
	}
	
	/**
	 * Returns null unless the saved copy is usable. If the store was cancelled or failed without
	 * an exception, the status stays LOADING. Example with the one-day default: a copy saved 2 h
	 * ago has age 7,200,000, so it is FRESH; a copy saved 25 h ago is STALE; a future timestamp
	 * gives a negative age and is also rejected.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore == null)
			return playlist;
		
		try {
			// Taken before load so that the time spent reading does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
				long age = now - playlistStore.timestamp;
				// a non-positive max age accepts a saved playlist of any age
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = playlistStore.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends the
					// LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reflects the last status any instance wrote, not whether a service is running now. The
	 * stored string must match a PlaylistStatus name, or valueOf throws.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this instance, so nothing can be sent before
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
		}
		// A pending or running expansion is always cancelled on destroy, unlike the store, which
		// is left alone while saving.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_PLAYLIST_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is absent; createLoadIntent always sends 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load, from three sources. playlistExpander may
			// still hold the builder from an earlier expand on this instance.
			if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only when a load succeeds.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers learn the reason from this: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING if the store failed quietly.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static list once, so a load finishing later does not change what this
			// expand uses.
			Playlist listToExpand = currentPlaylist;
			String currentPlaylistId = null;
			if (listToExpand != null) {
				currentPlaylistId = listToExpand.id;
				Playlist playlist = null;
				// All four extras must name string-array resources; a missing one defaults to 0,
				// which is not a resource id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist later rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listToExpand.id);
					return;
				} else if (listToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder takes id and name from the current list, copies its
						// description, tags, author and artwork, and takes its tracks from the
						// four arrays.
						playlistExpander = new Playlist.PlaylistBuilder(listToExpand.id, listToExpand.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = listToExpand.description;
							playlistExpander.tags = listToExpand.tags;
							playlistExpander.author = listToExpand.author;
							playlistExpander.artwork = listToExpand.artwork;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Like a load, the expanded list goes to AudioService first, then replaces
					// currentPlaylist and is broadcast.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// Runs in the same intent, so the status moves from EXPANDED to SAVING
						// before any other queued intent starts.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else {
				// With no current playlist there is no id to report, so the error broadcast
				// carries only the status.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
		} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment; a null list ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_TASK_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * The status goes SAVING, then SAVED or ERROR_SAVING. The store is kept in playlistStore so
	 * that onStartCommand can cancel it and onDestroy can leave it running.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistStore(playlist);
		if (playlistStore == null)
			return;
		try {
			// SAVED is set and broadcast only after save returns without throwing.
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so the cancel
		// reaches a task the worker is still running. The intent is still passed to super and
		// reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_TASK_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
			}
			if (playlistExpander != null) {
			    playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Uses commit, which writes synchronously, so readStatus called elsewhere sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so every caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code supply the list that expand and save will use, without loading it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted value, so after the process dies mid-load they still report
	 * the last status that was written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
