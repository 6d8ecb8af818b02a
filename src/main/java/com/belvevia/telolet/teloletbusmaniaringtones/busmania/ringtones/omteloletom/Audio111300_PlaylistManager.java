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

/**
 * Loads, expands and saves Playlists in the background.
 */
public class Audio111300_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance for as long as the process lives. LOAD and
	 * a successful EXPAND replace it, setCurrentPlaylist sets it from outside, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;

	// LOAD: load the Playlist object.
	//          Extras: FILENAME and MAX_AGE_MILLISECS (optional).
	//          Broadcasts PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	private static final String ACTION_LOAD = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.action.LOAD";
	// EXPAND: expand the current Playlist object.
	//          Extras: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID,
	//                  TRACK_TYPES_RES_ID, SAVE_AFTER_EXPANDING (optional), FILENAME (optional)
	//          Broadcasts PLAYLIST_EXPANDED or ERROR.
	private static final String ACTION_EXPAND = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.action.EXPAND";
	// SAVE: write the current Playlist to a file.
	//          Extras: FILENAME
	//          Broadcasts PLAYLIST_SAVED or ERROR.
	private static final String ACTION_SAVE = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.action.SAVE";
	// CANCEL: cancel current and pending operations
	private static final String ACTION_CANCEL = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys use a ".PlaylistManager.extra." prefix without the Audio111300 part that the
	 * actions carry, so senders and receivers must use these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID";

	// Name of the Preferences file holding the last status
	private static final String PREFS_NAME = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager";

	// An object that facilitates broadcasting messages
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name labels the IntentService worker thread, which handles queued intents one at a time,
	 * in arrival order.
	 */
	public Audio111300_PlaylistManager() {
		super("Audio111300_PlaylistManager");
	}

	// This object handles loading the playlists from files
	private volatile Playlist.PlaylistStore loader;

	// This object handles expanding the playlists
	private volatile Playlist.PlaylistBuilder expander;

	// Indicates whether or not the operation has been cancelled
	private volatile boolean cancelled;

	// Holds the most recently set status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Helper method to create a LOAD intent. See ACTION_LOAD for the full requirements.
	 *
	 * @param context the context for the access
	 * @param filename the filename of the playlist to load
	 * @return the new Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// A MAX_AGE_MILLISECS of 0 turns off the age check, so an existing file loads however old
		// it is. Without this extra, onHandleIntent would default to one day.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio111300_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Loads the playlist.
	 *
	 * @param filename the filename of the playlist to load
	 * @param maxAgeMillis the maximum age of the playlist to load (in millisecs)
	 * @return the loaded playlist, or null if no playlist loaded (either the file
	 * doesn't exist yet or it was too many millisecs old). The maximum age must be
	 * > 0 in order to enforce this; otherwise, no age checking is done.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Get loader ready
		loader = new Playlist.PlaylistStore();

		if (loader != null) {
			// Determine when the playlist file was created
			try {

				// Age is measured from before the file is opened. Example: a file modified two
				// hours ago is 7,200,000 ms old and passes a one-day limit of 86,400,000 ms.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader is cancelled or has failed, no status is set here, so the
				// caller's LOADING stays and null is returned.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long playlistFileAge = timeNow - loader.timestamp;

						// With a positive limit, a negative age (modification time later than now)
						// counts as stale.
						if ( (maxAgeMillis <= 0) || ((playlistFileAge >= 0) && (playlistFileAge <= maxAgeMillis)) ) {
							// Load the playlist file
							playlist = loader.read(this);

							// This status and the AudioService call happen before onHandleIntent
							// checks for cancellation.
							updateStatus(PlaylistStatus.FRESH);

							// Immediately tell the audio service about the new playlist
							AudioService.onPlaylistLoaded(playlist);

						}
						else {

							// A stale file returns null, so onHandleIntent broadcasts
							// PLAYLIST_NOT_LOADED with status STALE.
							updateStatus(PlaylistStatus.STALE);
						}
					}
				}
			}
			catch (FileNotFoundException fnf) {

				// This catch must stay ahead of IOException, since FileNotFoundException is a
				// subclass of it.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {

				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the PlaylistManager's status from memory (Preferences). If
	 * unknown, will return PlaylistStatus.UNKNOWN.
	 *
	 * @param appContext the context used to access the application's
	 * Preferences
	 * @return a PlaylistManager's status
	 */
	static PlaylistStatus readStatus(ContextWrapper appContext) {
		// Assume the status is unknown
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Access the Preferences so we can read the last-saved status
		final SharedPreferences settings = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {

			// Read the status, if saved previously
			if (settings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a stored name that matches no
				// constant, so renaming a PlaylistStatus constant breaks reading a status saved
				// earlier.
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Gets the prefix (namespace) for the PlaylistManager actions.
	 *
	 * @return the action prefix string
	 */
	public static String getActionPrefix() {
		// Must match the start of the ACTION_ constants. Broadcasts use this prefix plus
		// "broadcast.", e.g. "...PlaylistManager.broadcast.ERROR".
		return "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.";
	}

	/**
	 * Sets the current playlist (used by ACTION_SAVE, for example).
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a Playlist to disk under the given filename (relative path).
	 *
	 * @param playlist the playlist to save
	 * @param filename the filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Make sure the arguments are valid
		if ( playlist != null
		     && filename != null && (!"".equals(filename))
			 ) {

			// Stored before writing so isSaving() reports true for the whole write.
			updateStatus(PlaylistStatus.SAVING);

			// Initialize the loader for writing
			loader = new Playlist.PlaylistStore(playlist);

			if (loader == null) {
				return;
			}

			try {
				// Write the Playlist to disk
				loader.save(this, filename);

				// Reached only when save returned without an IOException.
				updateStatus(PlaylistStatus.SAVED);

				// Let others know the playlist has been saved
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch (IOException io) {
				io.printStackTrace();

			}

		}

		// Something went wrong
		updateStatus(PlaylistStatus.ERROR_SAVING);
		// Reached for a null playlist, a null or empty filename, or an IOException from save. No
		// playlist ID is sent.
		broadcastError(filename, null);
	}

	/**
	 * Updates the playlist status and stores it in the Preferences.
	 *
	 * @param status the new status of the playlist
	 */
	private void updateStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy. The stored copy feeds readStatus and the
		// static is* checks.
		this.status = status;

		// Access the Preferences so we can save the status
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			// Save the status
			final SharedPreferences.Editor edit = settings.edit();

			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus sees the new value before any
				// broadcast that follows.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message along with the current status.
	 *
	 * @param filename the name of the file that caused the error, if there is one
	 * @param playlistId the ID of the playlist that caused the error, if there is one
	 */
	private void broadcastError(String filename, String playlistId) {
		// Let others know there has been an error
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the error status first.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @return a reference to the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines if the PlaylistManager is in the process of expanding the playlist.
	 */
	static boolean isExpanding(ContextWrapper appContext) {
		return (readStatus(appContext) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if the PlaylistManager is in the process of loading the playlist.
	 */
	static boolean isLoading(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		// EXPANDING counts as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if the PlaylistManager is in the process of saving the playlist.
	 */
	static boolean isSaving(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		// EXPANDING also counts as saving.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Initializes the PlaylistManager.
	 */
	@Override
	public void onCreate() {
		// Every broadcast needs broadcastManager, which is set here before any intent is handled.
		super.onCreate();

		// Get the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel the loader if it's running in the background
		if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()) ) {
			// A loader is not cancelled while the status is SAVING, so a write in progress can
			// finish.
			loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
		}

		// Cancel the expander if it's running in the background
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Performs the LOAD, EXPAND or SAVE action of the given intent.
	 *
	 * @param intent contains the action and the extras relating to it
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Determine the method to use based on the action
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename is checked, so an empty filename passes through
				// LOADING to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);

				// Load the playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, 86,400,000 ms, when the extra is absent. createLoadIntent
				// always sends 0.
				long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (!"".equals(filename))) {
					// Cancellation is checked only after loading returns. A cancel during the read
					// is reported as CANCELLED_LOADING with no PLAYLIST_LOADED broadcast.
					Playlist playlist = loadPlaylist(filename, maxAgeMSecs);

					// Make sure the operation hasn't been cancelled
					if (!cancelled
							&& ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {

						if (playlist != null) {
							if (playlist != null) {
								// Let others know the playlist has been loaded
								Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Save the new playlist in memory
								currentPlaylist = playlist;

								broadcast.putExtra(EXTRA_FILENAME, filename);

								// Send the playlist's ID
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							// Something went wrong (usually the playlist file doesn't
							// exist or is too old)

							// Let others know the playlist has not been loaded
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the loader failed without throwing.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				}
				else {

					// No filename was given
					updateStatus(PlaylistStatus.ERROR_LOADING);
					// The filename is null or empty here. A null filename adds no FILENAME extra.
					broadcastError(filename, null);

				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored before the current playlist is checked.
				updateStatus(PlaylistStatus.EXPANDING);

				// Read once so the whole expansion works on one object even if setCurrentPlaylist
				// runs meanwhile.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {

					// Store the ID of the playlist being expanded
					final String expandedPlaylistId = playlist.id;

					// Get the parameters for this playlist expansion
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// All four IDs are needed. A missing one defaults to 0, and getStringArray(0)
					// throws Resources.NotFoundException.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Attempt to save the playlist after expanding it?
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs SAVE_AFTER_EXPANDING true and a non-empty FILENAME. A missing
					// FILENAME passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(saveFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// Expand the Playlist (if we haven't already been interrupted!)
					if (cancelled) {

						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// A cancel that arrived before expansion started leaves currentPlaylist
						// unchanged.
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = Audio111300_PlaylistManager.this.getResources();
						if (resources != null) {

							// Initialize the expander in preparation for expanding the Playlist
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

							if (expander != null) {
								// File resources
								String[] files = resources.getStringArray(filesResId);

								// Titles
								String[] titles = resources.getStringArray(titlesResId);

								// Descriptions
								String[] descriptions = resources.getStringArray(descriptionsResId);

								// Track Types
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copy the playlist's state into the expander
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.tags = playlist.tags;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Stop if the expansion was cancelled
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, expandedPlaylistId);

					}
					else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						// Let the AudioService know there's a new Playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Let others know the Playlist has been expanded
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Save the new playlist in memory
							currentPlaylist = expandedPlaylist;

							// Send the playlist's ID
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Save the file, if requested
						if (save) {
							// Runs after the EXPANDED broadcast and replaces the status with SAVED
							// or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFilename);
						}
					}
					else {
						// Something went wrong
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						// Reached when no playlist was built, e.g. when getResources() returned
						// null.
						broadcastError(null, expandedPlaylistId);

					}
				}
				else {

					// There is no current Playlist
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no ID to send.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING itself when there is no
				// current playlist or filename.
				updateStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Handles the CANCEL action immediately, before the intent is queued
	 * for onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread, so CANCEL takes effect while onHandleIntent
			// is still busy on the worker thread.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel the running operations and stop the service
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander again under
				// its own conditions.
				stopSelf();
			}

		}

		// The superclass also queues CANCEL, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
