package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Playlist.PlaylistBuilder;
import com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles load, expand and save requests one at a time on its worker thread.
 * Each status change is also written to SharedPreferences, so the static checks can read it
 * without a reference to the service.
 */
public class Audio111331_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so the playlist outlives a single intent and service instance within the process.
	 * Expand and save intents work on whatever an earlier load or expand left here.
	 */
	private static Playlist currentPlaylist;

	public Audio111331_PlaylistManager() {
		super("Audio111331_PlaylistManager");
	}

	/**
	 * Builds an Intent to load a playlist from a file in internal storage.
	 * <p>
	 * If the load is successful, a {@link #BROADCAST_PLAYLIST_LOADED} broadcast will be sent,
	 * including the {@link #EXTRA_FILENAME filename} of the playlist file and the
	 * {@link #EXTRA_PLAYLIST_ID playlist ID}. If unsuccessful, a {@link #BROADCAST_PLAYLIST_NOT_LOADED}
	 * broadcast will be sent.
	 * 
	 * @see #BROADCAST_PLAYLIST_LOADED
	 * @see #BROADCAST_PLAYLIST_NOT_LOADED
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_PLAYLIST_ID
	 * @see #EXTRA_STATUS
	 * 
	 * @param context The application or activity context
	 * @param filename The filename of the playlist to be loaded
	 * @return An Intent to start the load, with a maximum age of <code>0</code> so that the
	 * age of the saved playlist data is ignored
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD,
							  null, context,
							  Audio111331_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so the saved data is
		// accepted however old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}

	/*
	 * Called on background thread by onHandleIntent()
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		store = new PlaylistStore();

		if (store != null) {
			try {
				// The clock is read before the load, so the age is measured from when the request
				// started, not from when reading finished.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				// On cancel or failure the status is left as the caller set it (LOADING) and null
				// is returned.
				if ((store.isCancelled()) || (store.hasFailed())) {
					return playlist;
				}
				// Example: maxAge 86,400,000 and saved 90,000,000 ms ago gives STALE and null. A
				// negative age, meaning a save time later than now, is also treated as stale.
				final long age = now - store.timestamp;
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// FRESH is set, and AudioService told, only after getPlaylist has returned.
				playlist = store.read(this);
				setStatus(PlaylistStatus.FRESH);
				
				// hand the loaded playlist over to the AudioService
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe) {
				// A missing file is not logged; other I/O errors are.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Retrieves the current state of this PlaylistManager service.
	 * 
	 * @param context The application or activity context
	 * @return The current {@link PlaylistStatus} of this PlaylistManager service
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// With no stored status, for example on first run, the result is UNKNOWN. valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			state = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return state;
	}

	/**
	 * Checks whether the service is currently loading or expanding a Playlist.
	 * 
	 * @param c The application or activity context
	 * @return Is the service currently loading or expanding a Playlist?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus state = readStatus(c);
		return ((state == PlaylistStatus.LOADING) || (state == PlaylistStatus.EXPANDING));
	}

	/**
	 * Checks whether the service is currently expanding a Playlist.
	 * 
	 * @param c The application or activity context
	 * @return Is the service currently expanding a Playlist?
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether the service is currently saving or expanding a Playlist.
	 * 
	 * @param c The application or activity context
	 * @return Is the service currently saving or expanding a Playlist?
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus state = readStatus(c);
		return ((state == PlaylistStatus.SAVING) || (state == PlaylistStatus.EXPANDING));
	}

	/**
	 * Retrieves the current Playlist object that has previously been successfully
	 * loaded or expanded by a request to this PlaylistManager service.
	 * 
	 * @return The current Playlist from this service if these has been successfully
	 * loaded or expanded, otherwise <code>null</code>
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current Playlist object held by this PlaylistManager service.
	 * 
	 * @param playlist The Playlist to hold
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * Called on the background thread by onHandleIntent()
	 */
	private void savePlaylist(Playlist p, String filename) {
		// precondition checks
		if ((p == null) || (filename == null) || ("".equals(filename))) {
			// broadcastError leaves out a null filename, so a null request sends no filename
			// extra.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		store = new PlaylistStore(p);
		
		if (store == null) {
			return;
		}
		
		try {
			// On success the method returns here. Any IOException falls through to ERROR_SAVING
			// and an error broadcast.
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// send a broadcast with the filename
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(i);
			
			return;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus state) {
		// The field is set first, so broadcastError reports this status even if the preferences
		// cannot be written.
		status = state;

		SharedPreferences settings = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		
		SharedPreferences.Editor settingsEdit = settings.edit();
		if (settingsEdit == null) {
			return;
		}
		
		settingsEdit.putString(PREF_STATUS, state.name());
		// commit() writes synchronously; it is called on the worker thread except where
		// onStartCommand is involved.
		settingsEdit.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		// send a broadcast with details of the error including the current status,
		// the filename (maybe null), and the playlist ID (may be null)
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus first, since the broadcast reports whatever status holds
		// now.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so broadcaster is ready for
		// onHandleIntent. These broadcasts stay within this process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the store is left alone, so a save is not cut short when the
		// service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (store != null)) {
			if (store.isLoading() || store.isSaving()) {
				store.mode = PlaylistStore.StoreMode.CANCELLED;
			}
		}
		
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	/*
	 * Handles a PlaylistManager service intent.
	 * 
	 * Called on background thread by Android.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename check, so isLoadingOrExpanding is true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, saved data older than one day is rejected as stale.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			final Playlist p;

			// precondition checks
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else {
				p = loadPlaylist(filename, maxAgeMillisecs);
			}

			// Cancellation is checked after the load and wins over its result: a playlist loaded
			// just before a cancel is dropped and currentPlaylist is unchanged.
			if (cancelled || ((store != null) && (store.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (p == null) {
				// tell the Activity that the playlist could not be loaded
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
				// LOADING when the store failed or was cancelled.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			}
			else if (p != null) {
				// send a broadcast with the filename and playlist ID
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast, so receivers calling
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = p;
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, p.id);
				broadcaster.sendBroadcast(i);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding needs a playlist from an earlier load. Without one the request ends in
			// ERROR_EXPANDING with no playlist ID.
			final Playlist p = currentPlaylist;
			String playlistId = null;

			if (p != null) {
				playlistId = p.id;
				// Resource IDs default to 0. Resources.getStringArray throws NotFoundException for
				// an ID that does not exist, and it is not caught here.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A missing filename does not, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveafter = (("".equals(filename)) ? false :
										   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				final Playlist expanded;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
				else if (p != null) {
					final Resources r = getResources();
					if (r != null) {
						builder = new PlaylistBuilder(p.id, p.name);
						if (builder != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							builder.author = p.author;
							builder.artwork = p.artwork;
							builder.description = p.description;
							builder.tags = p.tags;
							// addTracks takes the arrays in the order files, titles, descriptions,
							// trackTypes, which differs from the order of the extras.
							expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else {
							expanded = null;
						}
					}
					else {
						expanded = null;
					}
				}
				else {
					expanded = null;
				}

				// A builder cancelled during the build reports CANCELLED_EXPANDING even if build
				// returned a playlist.
				if (((builder != null) && (builder.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
				
				if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
				else {
					setStatus(PlaylistStatus.EXPANDED);

					// hand the playlist over to the AudioService
					AudioService.onPlaylistExpanded(expanded);
					
					if (expanded != null) {
						// send a broadcast with the playlist ID
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist before the broadcast, so
						// later saves and expands use it.
						currentPlaylist = expanded;
						i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(i);
					}
					
					if (saveafter) {
						// savePlaylist sets SAVED or ERROR_SAVING itself and sends its own
						// broadcast.
						savePlaylist(expanded, filename);
						return;
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here and again in savePlaylist. A null currentPlaylist or filename
			// ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final Playlist p = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(p, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// reaches work already running. The CANCEL intent itself later reaches
				// onHandleIntent and does nothing.
				cancelled = true;
				if (store != null) {
					store.mode = PlaylistStore.StoreMode.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any store or builder still active.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private static final String ACTION_LOAD = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111331.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111331.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111331.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111331.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILES_RES_ID = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111331.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111331.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111331.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111331.PlaylistManager.broadcast.ERROR";

	public static String getPrefix() {
		return "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111331.PlaylistManager.";
	}

	private static final String PREF_FILE = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111331.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day). This fits in an int, so nothing overflows
	 * before the value is widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
}
