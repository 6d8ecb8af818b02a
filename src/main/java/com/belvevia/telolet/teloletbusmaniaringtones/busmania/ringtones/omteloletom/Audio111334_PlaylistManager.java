package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Playlist.PlaylistBuilder;
import com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Playlist.PlaylistStore;
import com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Playlist.PlaylistStore.StoreMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The PlaylistManager class loads playlists from files, expands them and
 * saves playlists to files. The actions are started in an IntentService
 * on a background thread.
 * 
 */

public class Audio111334_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent is using them on the worker thread.
	 */
	private volatile PlaylistStore loader;
	private volatile PlaylistBuilder expander;
	/*
	 * Local broadcast manager through which other components are told the status
	 * of the playlist being read.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by ACTION_CANCEL and read on the worker thread. Nothing here sets it
	 * back to false, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so that it outlives a single service instance and other components can read it
	 * through getCurrentPlaylist after a broadcast.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Prefix of the actions with which PlaylistManager receives intents
	 * and sends out PlaylistManager intents.
	 */
	private static final String ACTION_PREFIX = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager.";

	/**
	 * Name of the preferences in which the status is stored.
	 */
	private static final String PREFERENCES_NAME = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager";

	/**
	 * Action that hands over a command to load a playlist.
	 * As a parameter, the file that holds the playlist can be passed as the extra
	 * "PlaylistManager.extra.FILENAME".
	 * "PlaylistManager.extra.MAX_AGE_MILLISECS" gives the maximum age of the
	 * playlist file in milliseconds. If no value is passed for MAX_AGE_MILLISECS,
	 * a default of 24 hours is used.
	 * 
	 * The service can be interrupted by sending an ACTION_CANCEL
	 * action.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action that cancels the loading of a playlist.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Action that expands the playlist data just loaded (and parsed) with the
	 * data from resource arrays.
	 * 
	 * The extras must carry the array ids that make storing in the new playlist
	 * possible, and the file name for the new file:
	 * FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID and
	 * FILENAME
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Keeps the status both in memory and in private preferences, so other components can read it
	 * through readStatus without binding to the service.
	 */
	private void setStatus(PlaylistStatus status) {

		// keep the status in the field
		this.status = status;

		// Done if there is no access to the local
		// preferences
		SharedPreferences sharedPreferences = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}

		// Get the editor for preference changes
		SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
		if (sharedPrefEditor == null) {
			return;
		}

		// Set and save the preference
		sharedPrefEditor.putString("STATUS", status.name());
		// commit writes synchronously, so a component that reads the status right after a
		// broadcast sees the value set before it.
		sharedPrefEditor.commit();
	}

	static PlaylistStatus readStatus(ContextWrapper context) {

		// Start from UNKNOWN, to be safe.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read the status when the preferences can be reached
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains("STATUS")) {
			String statusName = sharedPreferences
					.getString("STATUS", status.name());
			// The stored value always comes from name() in setStatus. Renaming an enum constant
			// would make valueOf throw for a value stored under the old name.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public Audio111334_PlaylistManager() {
		super("Audio111334_PlaylistManager");
	}

	/**
	 * Returns the prefix of the actions with which PlaylistManager receives
	 * intents and sends out PlaylistManager intents.
	 * 
	 * @return prefix of action strings
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading because expanding works on the playlist that was just
		// loaded.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expand with SAVE_AFTER_EXPANDING ends in
		// savePlaylist.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio111334_PlaylistManager.class);
		intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Done if there is no intent to read.
		if (intent == null) {
			return;
		}

		Playlist playlist;

		String action = intent.getAction();

		// When a playlist is to be loaded...
		if (ACTION_LOAD.equals(action)) {

			// The status is set before the filename is checked, so readStatus reports LOADING for
			// as long as this intent runs.
			setStatus(PlaylistStatus.LOADING);

			// Read the intent's extras
			String filename = intent
					.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME");
			// Maximum age since creation: the default is 24 hours, in
			// milliseconds
			long maxAgeMilliseconds = intent.getLongExtra(
					"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
			// Load the playlist
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				playlist = loadPlaylist(filename, maxAgeMilliseconds);
			}

			// Checked after loading, so a cancel that arrives during the read still overrides a
			// successful result. Receivers get status CANCELLED_LOADING in the error broadcast.
			if (cancelled || loader != null && loader.isCancelled() || expander != null
					&& expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Report the result of the load (loaded or not)
			broadcastPlaylistLoaded(filename, playlist);

		}

		// Otherwise, see whether the playlist data is to be
		// expanded
		else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			playlist = getCurrentPlaylist();

			// Done if there is no playlist to expand
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is captured here because playlist may be set to null below, and the error
			// broadcasts still need it.
			String playlistId = playlist.id;

			// Missing extras default to 0, which is never a valid resource id. getStringArray then
			// throws Resources.NotFoundException, so all four ids must be sent.
			int filesResourceId = intent.getIntExtra(
					"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID",
					0);
			int titlesResourceId = intent.getIntExtra(
					"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResourceId = intent.getIntExtra(
					"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

			int trackTypesResourceId = intent.getIntExtra(
					"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			String filename = intent
					.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING. Only
			// an empty string turns saving off.
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(
							"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

			// On cancel, report it and go no further
			Resources resources;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if ((resources = getResources()) == null) {
				// Done if the app's resources cannot be
				// reached.
				playlist = null;
			} else {
				expander = new PlaylistBuilder(playlist.id, playlist.name);
				if (expander == null) {
					playlist = null;
				} else {
					String[] files = resources
							.getStringArray(filesResourceId);
					String[] titles = resources
							.getStringArray(titlesResourceId);
					String[] descriptions = resources
							.getStringArray(descriptionsResourceId);
					String[] typeNames = resources
							.getStringArray(trackTypesResourceId);
					expander.tags = playlist.tags;
					expander.author = playlist.author;
					expander.description = playlist.description;
					expander.artwork = playlist.artwork;
					playlist = expander.addTracks(files, titles,
							descriptions, typeNames).build();
				}
			}

			if ((expander == null || !expander.isCancelled())) {

				if (playlist != null) {

					// The expansion was not cancelled and there is
					// a result -> broadcast
					setStatus(PlaylistStatus.EXPANDED);

					// Tell AudioService about the playlist
					AudioService.onPlaylistExpanded(playlist);

					// Send the broadcast, so that receivers can fetch the
					// expanded playlist
					broadcastPlaylistExpanded(playlist);

					// Save the expanded playlist to a file if
					// asked to
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}


				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {

				// The expansion was cancelled ==> send the broadcast
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}

			// Next, when the playlist manager is to save the playlist
			// just expanded
		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			String filename = intent
					.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME");
			// Saves the static currentPlaylist. If nothing has been loaded or expanded yet, it is
			// null and the save ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent is queued. Because of this, a
		// cancel reaches the running loader or expander instead of waiting behind it in the
		// IntentService queue.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = StoreMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// ACTION_CANCEL is still queued, but onHandleIntent has no branch for it and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// A write in progress is not cancelled while the status is SAVING, so a save is not
		// interrupted by stopSelf.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.mode = StoreMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		loader = new PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before opening, so the time spent opening does not count
				// toward the file's age.
				long millis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = millis - loader.timestamp;
					// Done if the playlist is too old, or even has an age < 0
					if (maxAgeMilliSeconds > 0
							&& (age < 0 || age > maxAgeMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// If the loader was cancelled or failed while opening, the method returns null
					// and the status stays LOADING.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before broadcastPlaylistLoaded publishes the playlist.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// Done if the data is not to be saved.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loading store in the loader field, so the checks in onDestroy and
		// onStartCommand then act on this writer.
		loader = new PlaylistStore(playlist);

		// Done if no loader is at hand
		if (loader == null) {
			return;
		}

		// Save the data
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, which tells receivers which step failed.
		intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent;
		if (playlist != null) {
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, because the broadcast carries only the id and
			// receivers fetch the playlist through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);

	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent;
		if (playlist != null) {
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		} else {
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
			// ERROR_LOADING.
			intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS", status.name());
			intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
