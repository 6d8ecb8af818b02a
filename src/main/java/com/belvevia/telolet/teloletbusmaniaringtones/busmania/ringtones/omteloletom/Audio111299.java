/*
 * Shows a playlist of audio tracks as a list with play, pause, previous and next buttons, shuffle
 * and repeat toggles, and a long-press menu that sets a track as ringtone, notification or alarm
 * sound, shares it, downloads it, or shows its track info. The activity binds to AudioService in
 * onStart and unbinds in onStop; until the binding connects, audioService is null and most
 * controls either do nothing or act only on the local playlist. Playback changes reach the screen
 * as local broadcasts handled by AudioServiceReceiver. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved as a JSON file by Audio111299_PlaylistManager,
 * whose results come back as broadcasts to PlaylistManagerReceiver. Shuffle and repeat modes
 * persist in SharedPreferences and are reapplied to every playlist adopted, while a ringtone
 * request survives permission prompts and the system settings screen through pendingMenuGroup and
 * pendingTrackIndex.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Display the list of audio files.
 */
public class Audio111299 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * One checker is shared by all instances of this activity; isParentReachable asks it about
	 * this activity with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved
	 * across rotation, and several handlers compare it with R.string.no_track to decide whether to
	 * blank or replace the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True while the VIEW_TRACK_INFO dialog should be showing. showTrackInfo sets it and the
	 * dialog's OK button and cancel clear it; it is saved in the instance state so that
	 * onPrepareDialog refills the dialog after a rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo* strings hold exactly what the track info dialog displays. updateTrackInfo
	 * fills them, onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate
	 * carry them across a rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; non-null means the progress dialog's work is under
	 * way. It is saved as a Parcelable, and onCreate treats a restored value as track info being
	 * active, which changes the playlist max age chosen there.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it;
	 * showTrackInfo clears it when a result arrives.
	 */
	MetadataTask metadataTask;
	/**
	 * A live-stream uri for which isNewUrl answers false, so onPrepareDialog shows empty metadata
	 * for it instead of fetching. It is volatile so a value written on another thread is seen by
	 * the UI thread, and it is saved under BAD_HTML.
	 */
	volatile String lastBadUrl;
	/**
	 * Colour for the play, pause, previous and next icons and for the title and time texts;
	 * applyColors replaces the starting value with the theme's or the toolbar swatch's colour.
	 */
	private int accentColor = -536870913;
	/**
	 * Colour for the shuffle and repeat indicators in their inactive state. applyColors starts it
	 * at accentColor and, when the toolbar theme attribute exists, replaces it with
	 * ThemeUtils.getInactiveColor of the accent.
	 */
	private int tintColor = -536870913;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view is expanded as a progress indicator. It is null until
	 * onCreateOptionsMenu runs, and stays null when needRefreshAction removes the item.
	 */
	private MenuItem refreshItem;
	/**
	 * True when the track arrays describe a playlist that must be expanded by the playlist manager
	 * instead of built directly; it decides whether onStop saves and onRestart reloads the file.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers that the refresh animation was asked for before refreshItem existed.
	 * onCreateOptionsMenu replays it once the menu is built, and it is saved across rotation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Builds the share text for one item, wrapped in R.string.listening_to. The title is followed
	 * by a parenthesis listing, in the order album, artist, year, only the parts that are
	 * non-empty, joined by ", ". For example, title "Horn", album "Mix", artist "Bus" and no year
	 * give "Horn (Mix, Bus)", and with a shareable uri u the result is "Horn (Mix, Bus) u". An
	 * item with no title falls back to its uri alone; a null item, or one with neither title nor
	 * uri, passes "" to the format string.
	 */
	private String describeItem(AudioItem item) {
		String describedAs = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ((hasAlbum || hasArtist || hasYear)) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// The uri is added after one space only for items whose uri is shareable; other
				// items are described by the title text alone.
				describedAs = item.hasShareableUri() ? (title.length() > 0 ? title
						+ " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					describedAs = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, describedAs);
	}

	/**
	 * Analytics type of this screen, and the base of eventName: "Audio" lower-cased plus
	 * EVENT_NAME gives "audio_event".
	 */
	protected static final String VIEW_TYPE = "Audio";
	private int toolbarColor;

	@Override
	protected String getActivityTypeForAnalytics() {
		return VIEW_TYPE;
	}

	/**
	 * Returns the title for the activity for Analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio111299_activity_title);
	}

	// **************************************************
	// Private constants
	// **************************************************
	private static final String PREFS_NAME = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioActivity";
	/**
	 * The current-index and player-state keys are written by saveListState into the activity's own
	 * preferences from getPreferences, not into the PREFS_NAME file that holds the two mode keys
	 * below.
	 */
	private static final String PREFS_CURRENT_INDEX = "currentTrack";
	private static final String PREFS_PLAYER_STATE = "playerState";
	/**
	 * Shuffle and repeat modes are stored as enum constant names in the PREFS_NAME file;
	 * getSavedShuffleMode and getSavedRepeatMode read them back with valueOf.
	 */
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String EVENT_NAME = "_event";
	/**
	 * The one playlist file name used for loading, saving, expanding, and the pending reload that
	 * a download-then-play request carries.
	 */
	public static final String PLAYLIST_FILENAME = "Audio111299_playlist.json";
	/**
	 * When the cache service connects it is switched to CACHE_FILENAME and handed
	 * OLD_CACHE_FILENAME through mergeAndDelete.
	 */
	public static final String CACHE_FILENAME = "audio_cache.dat";
	public static final String OLD_CACHE_FILENAME = "Audio111299_cache.dat";
	/**
	 * Keys under which onSaveInstanceState stores the track info dialog state and the UI flags;
	 * onCreate reads the same keys back.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEEDS_EXPAND_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * String resource id of the app label, filled once in onCreate; the share actions use it to
	 * name the app when no track text is available.
	 */
	int defaultTitleId = -1;
	/**
	 * Context-menu group and row of a ringtone request that is waiting on a permission or the
	 * settings screen; -1 in both means nothing is pending, and onActivityResult resumes only when
	 * both are set.
	 */
	private int pendingMenuGroup = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int VIEW_TRACK_INFO = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState, restored by
	 * a posted scrollTo in onPrepareDialog, and reset to 0 for each newly shown track.
	 */
	int trackInfoScrollY;

	// **************************************************
	// Private fields
	// **************************************************
	private Playlist playlist;
	private AudioCacheController cacheController;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A single Toast is reused so that a new message replaces the one already on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Row to start playing, taken from the launch intent's "AutoPlayTrack" extra; -1 means none.
	 * It is used once, by updateList or onServiceConnected, whichever finds both the playlist and
	 * the service first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * bindPending is set before bindService so onStop also unbinds a binding that has not
	 * connected yet; onServiceConnected sets bound and onServiceDisconnected clears it.
	 */
	private boolean bound = false;
	private boolean bindPending = false;
	/**
	 * onCreate clears it; while it is true, updateList and onServiceConnected select track 0.
	 */
	private boolean resumePending;
	/**
	 * Feature switches for the context-menu entries and the share action; all start true here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsActionEnabled = true;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
	 * and it is saved across rotation.
	 */
	private boolean needRefreshAction;
	private View trackInfoView;
	/**
	 * Visibility the next blink tick applies to the elapsed-time view.
	 */
	private boolean blinkOn = false;
	/**
	 * Built with the thread that constructs the activity, so posts from metadata callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	// toggles the current time view while blinking
	private Blinker blinker = new Blinker(new Runnable() {
		// Each tick flips currentTimeView between visible and invisible, so paused playback shows
		// a blinking elapsed time; stopBlinking forces the view visible again.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Receives playback broadcasts from the audio service and ignores every one of them while the
	 * service is not playing this activity's playlist. It is registered in onStart and
	 * unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED"
					.equals(action)) {
				String name = intent
						.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.STATE");
				intent.getIntExtra(
						"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
						0);
				// The STATE extra must be an exact PlaybackState constant name; Enum.valueOf
				// throws on a null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(name);
				switch (state) {
				// A stopped player blanks the title, except when it already shows the no-track
				// text, which is left in place.
				case Stopped:
					resetSeekBar();
					updatePlayPause(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Progress resets to the start here because the new track's position and duration
				// are not yet known.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPause(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Paused playback is marked by the blinking elapsed time.
				case Paused:
					updatePlayPause(false);
					startBlinking();
					break;
				// refreshPlayerUi reads duration and position afresh and schedules progressUpdater
				// while playing.
				case Playing:
					refreshPlayerUi();
					updatePlayPause(true);
					stopBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state broadcast so the list shows which track is
				// playing, paused or stopped.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					// The position extra is in the same units as the seek bar's max, which
					// refreshPlayerUi takes from the service duration; a missing extra counts as
					// 0.
					int pos = intent.getIntExtra(
							"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.NOW_PLAYING_TEXT");
				// A non-empty text becomes "" when the service reports Stopped and the title is
				// not the no-track text; an empty or missing text becomes the no-track text.
				if (text != null && text.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if (!"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR"
							.equals(action)) {
				// ERROR broadcasts put their message in the title; TRACK_CHANGED broadcasts match
				// none of these branches.
				String errorMessage = intent
						.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results: a loaded playlist is adopted and saved back, a
	 * missing one triggers expansion, an expanded one is adopted and ends the refresh animation,
	 * and an ERROR carrying ERROR_EXPANDING also ends the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111299.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// True only when the service exists and either has no playlist or holds the same
				// list as this activity. Service null gives false; a service playlist that is null
				// gives true; the same list gives true; a different list gives false, so a service
				// playing another playlist is not switched.
				boolean changePlaylist = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService
								.getPlaylist().isSameAs(playlist)));
				// The modes are read from preferences before the loaded list replaces the current
				// one, so the user's saved shuffle and repeat win over whatever the file held.
				Playlist.RepeatMode prevRepeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode prevPlaylistMode = getSavedShuffleMode();
				Playlist loaded = Audio111299_PlaylistManager
						.getCurrentPlaylist();
				if (loaded != null) {
					// syncPlaylist runs before updateList so the service's current track is
					// carried into the new list before its rows are drawn.
					playlist = loaded;
					playlist.repeatMode = prevRepeatMode;
					playlist.playlistMode = prevPlaylistMode;
					syncPlaylist(playlist);
					updateList();
					refreshModeButtons();
					// The adopted list is handed back to the manager and saved to
					// PLAYLIST_FILENAME.
					savePlaylistToFile();
					if (changePlaylist) {
						// audioService is non-null here, because changePlaylist is false whenever
						// it is null.
						audioService.setPlaylist(playlist);
						audioService.startTrack = 0;
					}
					refreshPlayerUi();
					// Blinking is restarted if the service is paused on this playlist.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was loaded, so the list is built again from the resource arrays
				// by expansion.
				expandPlaylist();
			} else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111299.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as PLAYLIST_LOADED, but without a save here; expandPlaylist asks
				// the manager to save after expanding.
				boolean changePlaylist = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService
								.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode prevRepeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode prevPlaylistMode = getSavedShuffleMode();
				Playlist loaded = Audio111299_PlaylistManager
						.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = prevRepeatMode;
					playlist.playlistMode = prevPlaylistMode;
					syncPlaylist(playlist);
					updateList();
					refreshModeButtons();
					if (changePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startTrack = 0;
					}
				}
				// Runs whether or not a playlist was loaded, so the refresh animation ends in both
				// cases.
				stopRefreshAnimation();
			} else if (!"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111299.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111299.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String name = intent
						.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS");
				if (name != null) {
					// STATUS must name a PlaylistStatus constant exactly; only ERROR_EXPANDING
					// changes anything on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(name);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Sets accentColor and tintColor and applies them to the player controls. A color of -1 means
	 * use the toolbar theme's icon colour; if the theme attribute is missing too, accentColor
	 * keeps its previous value. tintColor starts as the accent and, when the toolbar theme exists,
	 * becomes its inactive variant. onCreate calls this with -1 and onToolbarSwatchReady with the
	 * swatch's body text colour.
	 */
	private void applyColors(int color) {
		if (color != -1) {
			this.accentColor = color;
		} else {
			int themeId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				this.accentColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this,
						themeId));
			}
		}
		tintColor = this.accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,
					themeId), accentColor);
		}
		// Each control is looked up afresh and null-checked, so a layout without one of them is
		// skipped quietly.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * The request is recorded first so that a permission prompt or a detour through system
	 * settings can resume it later. Every path that ends the request puts both fields back to -1.
	 * menuGroup is the context-menu group (1 ringtone, 2 notification, 3 alarm), and it doubles as
	 * the permission request code.
	 */
	private void saveRingtone(final int menuGroup, final int index) {
		pendingMenuGroup = menuGroup;
		pendingTrackIndex = index;
		// Without storage permission nothing is saved now. The result arrives in
		// onRequestPermissionsResult, which performs the save for groups 1 to 3.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingMenuGroup is read when the button is pressed, so the
									// request code is whatever group is still pending at that
									// moment.
									ActivityCompat
											.requestPermissions(
													Audio111299.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingMenuGroup);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingMenuGroup = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingMenuGroup = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						menuGroup);
			}
		} else {
			// Groups 1, 2 and 3 map to the ringtone, notification and alarm types of
			// RingtoneManager; any other group is ignored but still clears the pending fields.
			switch (menuGroup) {
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingMenuGroup = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so no check is made; from
	 * API 23 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}

	/**
	 * OK and Cancel share one listener and are told apart by the which argument; cancelListener
	 * covers dismissal by the back key or a touch outside.
	 */
	private void showConfirmDialog(String
			message, DialogInterface.OnClickListener okCancelListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, okCancelListener)
				.setNegativeButton(android.R.string.cancel, okCancelListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pending group and index outlive this dialog, so onActivityResult can resume the request
	 * once the user returns from the system screen.
	 */
	private void requestWriteSettings(final int menuGroup,
			final int index) {
		pendingMenuGroup = menuGroup;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system page where the user allows this package to change
							// settings; request code 50 ties the return to onActivityResult.
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingMenuGroup = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingMenuGroup = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The result code is not used; canWriteSettings is checked again, so the request resumes
		// only if the user actually granted the permission. saveRingtone then still checks storage
		// permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingMenuGroup != -1 && pendingTrackIndex != -1) {
					saveRingtone(pendingMenuGroup, pendingTrackIndex);
				}
			} else {
				pendingMenuGroup = -1;
				pendingTrackIndex = -1;
			}
		}
		// The superclass sees every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME if it is no older than maxAge
	 * milliseconds; 0 is passed while track info is active. The outcome arrives later as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111299.PlaylistManager.action.LOAD",
				null, this, Audio111299_PlaylistManager.class);
		intent.putExtra(
				"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the id of the tapped control.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands the local playlist to the service and starts the current index, or 0
				// when there is no playlist. Before the service has connected the tap does
				// nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startTrack = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra(
							"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex()
									: 0));
					intent.putExtra(
							"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
							0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist it steps the track itself; otherwise
				// only the local current index moves and the list is redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the saved mode, not the playlist's field, so it flips whatever
				// the preferences hold.
				Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
					playlistMode = Playlist.PlaylistMode.SHUFFLE;
					setShuffle(playlistMode, getString(R.string.audio_shuffle_is_on));
				} else {
					playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
					setShuffle(playlistMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back
				// to OFF.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeat(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeat(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeat(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and colours it with the accent; SEQUENTIAL and any other
	 * mode reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to both the local and the service playlist, updates the icon, stores
	 * the mode and shows the message. Switching to SHUFFLE shuffles the local list; the service's
	 * list is shuffled only when there is no local list or its order differs from the local one,
	 * so a list the two share is not shuffled twice.
	 */
	private void setShuffle(Playlist.PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(playlistMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edits = prefs.edit();
			if (edits != null) {
				edits.putString(PREFS_PLAYLIST_MODE, playlistMode.name());
				// commit writes synchronously, so the next getSavedShuffleMode already sees the
				// new mode.
				edits.commit();
			}
		}
		// The options-menu paths pass null, so they change the mode without a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * An empty or null message shows nothing; otherwise the one shared Toast is created on first
	 * use and its text replaced.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio111299.this, "",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable in the accent colour, ALL_TRACKS the plain drawable
	 * in the accent colour, and OFF or any other mode the plain drawable in the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the local list, then updates the icon, stores the
	 * mode with a synchronous commit, and shows the message when it is non-empty.
	 */
	private void setRepeat(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edits = prefs.edit();
			if (edits != null) {
				edits.putString(PREFS_REPEAT_MODE, repeatMode.name());
				edits.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		// The item id carries the list row, because onCreateItemContextMenu adds each entry with
		// the position as its id; the group id selects the action.
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		// Pause and stop act only on the row that is the current track of the playlist the service
		// holds; other rows do nothing.
		case 16:
			intent = null;
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startTrack = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			intent = null;
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startTrack = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:
			intent = null;
			// Restart rewinds the player when the row is the current one, and resets the cached
			// playback progress of any row to 0 when the cache service is bound. The list is
			// redrawn only if one of these happened.
			boolean refresh = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startTrack = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					refresh = true;
					if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(position), 0);
						refresh = true;
					}
				} else if (cacheService != null) {
					cacheService.updateProgress(playlist.getUri(position), 0);
					refresh = true;
				}
			}
			if (refresh) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		case 11:
			// Download-then-play, offered only for cacheable items that are not live streams. A
			// service PLAY intent for this row, playlist id, manager prefix, title when present
			// and a pending reload of the playlist file is wrapped in a PendingIntent and handed
			// to the cache service, directly when bound or through a DOWNLOAD intent otherwise.
			intent = null;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodes.next,
						// because with flags 0 a PendingIntent that matches an existing one by
						// intent and request code is returned as it is, with the old extras.
						int requestCode = RequestCodes.next();
						Playlist thisPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
								"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra(
								"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX",
								position);
						playIntent.putExtra(
								"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
								0);
						if (thisPlaylist != null) {
							playIntent.putExtra(
									"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_ID",
									thisPlaylist.id);
						}
						playIntent.putExtra(
								"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_MANAGER_PREFIX",
								Audio111299_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TITLE",
									title);
						}
						Intent loadIntent = Audio111299_PlaylistManager.createLoadIntent(
								this, PLAYLIST_FILENAME);
						playIntent.putExtra(
								"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this, RequestCodes.next(),
										loadIntent, 0));
						// This becomes the action the cache service is given for after the
						// download. It carries the track position, the playlist id, the title when
						// present, and a pending reload of PLAYLIST_FILENAME.
						PendingIntent pendingIntent = PendingIntent.getService(
								this, requestCode,
								playIntent, 0);
						// A null PendingIntent shows the error toast and ends handling.
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri,
										false, true, pendingIntent);
							} else {
								intent = new Intent(
										"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						eventName();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;
		case 12:
			// Download only, with AUTOPLAY false; live streams and items that are not cacheable
			// are skipped.
			intent = null;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							intent = new Intent(
									"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
			}
			break;
		case 13:
			// Cancelling needs a bound cache service; unlike download and delete there is no
			// intent fallback.
			intent = null;
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 19:
			// Deletes the cached copy, through the bound service or through a DELETE intent when
			// not bound.
			intent = null;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						intent = new Intent(
								"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		case 1:
			intent = null;
			// Groups 1 to 3 go straight to saveRingtone when settings may be written, which still
			// checks storage permission, and otherwise ask for the write-settings permission
			// first. With the feature switched off the selection is consumed with no action.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					saveRingtone(1, position);
					return true;
				} else {
					requestWriteSettings(1, position);
					return true;
				}
			}
			break;
		case 2:
			intent = null;
			if (notificationEnabled) {
				if (canWriteSettings()) {
					saveRingtone(2, position);
					return true;
				} else {
					requestWriteSettings(2, position);
					return true;
				}
			}
			break;
		case 3:
			intent = null;
			if (alarmEnabled) {
				if (canWriteSettings()) {
					saveRingtone(3, position);
					return true;
				} else {
					requestWriteSettings(3, position);
					return true;
				}
			}
			break;
		case 4:
			intent = null;
			// Shares the row's description as plain text; describeItem always wraps in
			// listening_to, so the app-name fallback is used only if that format yields "".
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String toShare = describeItem(audioItem);
						if (toShare.length() == 0) {
							toShare = getString(R.string.listening_to,
									AppInfo.getAppName(this, defaultTitleId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, toShare);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		case 14: // select
		// Selecting or opening a row plays it through selectTrack.
		case 15: // open
			selectTrack(position);
			eventName();
			getActivityTitleForAnalytics();
			return true;
		case 6: // descriptive, non-selectable menu item
			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// fetch and showTrackInfo replaces the dialog with the result.
			intent = null;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate order: inflate and wire the controls, set up the list, restore saved state,
		// read the launch intent, then load or build the playlist, load the ad and apply colours.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio111299_activity_title);
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// The music controls come from a ViewStub.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields that updatePlayPause reuses.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; recyclerView is used without a null check from
		// here on.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleId == -1) {
			defaultTitleId = AppInfo.getLabelRes(this);
		}

		boolean trackInfoActive;
		if (savedInstanceState != null) {
			// A restored pendingItem marks track info as active even when the info dialog itself
			// was not showing, so the fetch it belongs to continues after the rotation.
			trackInfoActive = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoActive;
			lastBadUrl = savedInstanceState.getString(BAD_HTML);
			pendingItem = savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y,
					0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// The restored title is shown at once, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState
					.getBoolean(NEEDS_EXPAND_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no track is auto-played.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		resumePending = false;
		// If the manager is not already loading, an expandable playlist is loaded from its file in
		// the background, with the result arriving by broadcast. Any other playlist is built at
		// once from the four resource arrays under a fixed asset path, with the saved modes.
		if (!Audio111299_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio111299_track_types, R.array.Audio111299_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is one day, or 0 while track info was open or being fetched.
				startPlaylistLoad(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Built synchronously, so updateList can show the rows at once; the service
				// receives this list when it connects.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(
						this);
				playlistBuilder.path = "Audio111299/playlist_562981_495624_111299";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
						.fromResources(
								this,
								R.array.Audio111299_track_files,
								R.array.Audio111299_track_titles,
								R.array.Audio111299_track_descriptions,
								R.array.Audio111299_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playlistMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				updateList();
			}
		} else {
			// While a load is running, the flags are recomputed only on a fresh start; after a
			// rotation they come from the saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio111299_track_types, R.array.Audio111299_track_files);
			}
			// The animation is deferred through startProgressWhenReady if the menu does not exist
			// yet.
			if (Audio111299_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Theme colours apply until onToolbarSwatchReady supplies the toolbar's own.
		applyColors(-1);
	}

	/**
	 * Puts the playlist into the list and then handles a pending auto-play. The adapter is created
	 * on the first call and given the new playlist on later ones; the scroll position comes from
	 * "listIndex" in the activity's preferences. A pending track starts only when the service is
	 * stopped, or paused on a different playlist, so playback of this list already running is not
	 * restarted. Without both a playlist and a service the pending requests stay for
	 * onServiceConnected.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this /* itemClickListener */,
					this /* contextMenuListener */, playlist,
					R.layout.audio_list_row_audio111299));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					selectTrack(autoPlayTrack);
				}
				// The auto-play row is consumed even when playback was not restarted, so it is
				// tried only once.
				autoPlayTrack = -1;
			} else if (resumePending) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					selectTrack(0);
				}
			} else {
				// With nothing pending, the method returns without touching resumePending.
				return;
			}
			resumePending = false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two dialogs. The info dialog's view is kept in trackInfoView so
		// onPrepareDialog and onSaveInstanceState can reach its children; OK and cancel both clear
		// showingTrackInfo. Cancelling the progress dialog cancels a running fetch, forgets the
		// item and removes the dialog so the next showDialog builds a new one.
		Dialog dialog = null;
		AlertDialog alert = null;
		switch (id) {
		case VIEW_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			alert = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			return alert;
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			return progress;
		default:
			break;
		}
		dialog = super.onCreateDialog(id);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is saved only while a fetch is in progress; onCreate reads it back to
		// resume.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(BAD_HTML, lastBadUrl);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise the
		// earlier value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEEDS_EXPAND_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Receives a fetch result. The task fields are cleared at once; the dialog work is posted to
	 * the UI thread, where the progress dialog is removed, the info fields filled, scroll reset,
	 * and the info dialog shown, to be filled by onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					updateTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(VIEW_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	private void updateTrackInfo(AudioItem item, StreamMetadata metadata) {
		// The empty instance is compared by reference, so only null or StreamMetadata.empty()
		// itself takes this branch. The title then stays the item title and the stream section is
		// blank.
		if (metadata == null || metadata == StreamMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String separator = System.getProperty("line.separator");
			// A song title is appended after a blank line; for example, item "Radio" and song
			// "Tune" give "Radio", an empty line, then "Tune".
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// The stream section has five lines separated by the platform line separator: online
			// or offline status, current and unique listeners, peak listeners, maximum listeners
			// and bitrate.
			trackInfoShoutcast = getString(metadata.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners))
					+ separator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
					+ separator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
					+ separator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		// Artist, album and year are cleared for every item, so those sections of the dialog stay
		// hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a dialog is about to show, including again after a rotation.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case VIEW_TRACK_INFO:
			// Each of the five sections shows its heading, divider and text together only when its
			// string is non-empty; otherwise all three are hidden. An empty title falls back to
			// R.string.track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; it is restored only when a description is present.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case GETTING_TRACK_INFO_DIALOG:
			// Preparing the progress dialog starts the fetch for pendingItem, so a dialog restored
			// after a rotation resumes its fetch.
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream is fetched only if its uri differs from lastBadUrl; that one uri
				// goes straight to empty metadata.
				if (item.type.isLiveStream()) {
					// Live streams are fetched by StreamMetadataTask from the uri, with results
					// coming back through Audio111299StreamInfoListener.
					if (isNewUrl(item.uri)) {
						pendingItem = item;
						MetadataWorkHandler listener = new MetadataWorkHandler() {
							@Override
							public void handleMetadata(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						metadataTask =
								new StreamMetadataTask(new Audio111299StreamInfoListener(this, item));
						((StreamMetadataTask) metadataTask).execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					MetadataWorkHandler listener = new MetadataWorkHandler() {
						@Override
						public void handleMetadata(StreamMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};
					// Assets are read by AssetMetadataTask from an opened AssetFileDescriptor;
					// other items by FileLoadTask from the uri.
					if (item.isAsset()) {
						metadataTask = new AssetMetadataTask(new Audio111299TrackInfoCallback(this, item));
						try {
							String assetPath = item.uri;
							// With a playlist folder the asset path is folder + "/" + uri; for
							// example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
							// After a rotation the progress dialog is back before the playlist: its folder is named then.
							String folder = playlist != null ? playlist.folder : "Audio111299/playlist_562981_495624_111299";
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							((AssetMetadataTask) metadataTask).execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch fields are cleared and
							// empty metadata is shown through a post, so the dialog switch happens
							// after this prepare call returns.
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						metadataTask = new FileLoadTask(new Audio111299TrackInfoCallback(this, item));
						((FileLoadTask) metadataTask).execute(new String[] { item.uri });
					}
				}
			} else {
				if (handler != null) {
					// With no pending item, the error runnable is posted to the UI thread.
					handler.post(new Audio111299TrackInfoErrorRunnable(this));
					Runnable removeOnly = new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					};
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * False for a null uri and for the one uri held in lastBadUrl; while lastBadUrl is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewUrl(String htmlUrl) {
		return htmlUrl != null && !htmlUrl.equals(lastBadUrl);
	}

	@Override
	protected void onStart() {
		// Binds to the audio service unless a binding exists or is pending, registers the three
		// local receivers unless already registered, and redraws the player. BIND_AUTO_CREATE
		// creates the service if it is not running.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!bound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent(
					"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR");
			// Each filter adds CATEGORY_DEFAULT alongside its actions.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}
		// Receives the ringtone service's RINGTONE_SET and ERROR actions.
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111299.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111299.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111299.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}
		// Before the service has connected, this shows the stopped state.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
		// and a SAVED status reloads the file if it is under a day old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio111299_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The scroll position and current track are stored when the activity leaves the
		// foreground.
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is still busy, so an unfinished load or
		// expansion is not overwritten.
		if (playlistExpandable && !Audio111299_PlaylistManager.isBusy(this)) {
			savePlaylistToFile();
		}
		// Cancelling the task makes its per-item loop stop at the next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (bound || bindPending) {
			unbindService(audioConnection);
			bound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached title and seek bar makes later calls look them up again;
		// refreshPlayerUi treats a null trackTitleView as a reason to reset the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reads the stored mode, defaulting to SEQUENTIAL; valueOf throws if the stored string is not
	 * a constant name. The fallback chain of local playlist, then service, then SEQUENTIAL is used
	 * only if getPrefs returns null.
	 */
	private Playlist.PlaylistMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistMode playlistMode = (prefs != null ? Playlist.PlaylistMode
				.valueOf(prefs.getString(PREFS_PLAYLIST_MODE,
						Playlist.PlaylistMode.SEQUENTIAL.name()))
				: null);
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playlistMode;
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Same as getSavedShuffleMode for repeat, with OFF as the default.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = (prefs != null ? Playlist.RepeatMode
				.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null);
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void saveListState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no
			// row is fully on screen, and that is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edits = prefs.edit();
				if (edits != null) {
					edits.putInt("listIndex", index);
					if (playlist != null) {
						edits.putString(PREFS_PLAYER_STATE,
								playlist.playerState.name());
						edits.putInt(PREFS_CURRENT_INDEX,
								playlist.getCurrentIndex());
					}
					edits.commit();
				}
			}
		}
	}

	/**
	 * setCurrentPlaylist must come before startService: the manager saves whatever playlist it
	 * holds when the SAVE intent is handled.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent(
				"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111299.PlaylistManager.action.SAVE",
				null, this, Audio111299_PlaylistManager.class);
		intent.putExtra(
				"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio111299_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private SharedPreferences getPrefs() {
		// Private preferences file that holds the shuffle and repeat modes.
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * True only with a bound cache service, a non-empty name, and a file that exists at the cache
	 * service's path for that name.
	 */
	private boolean isCachedFile(String playPath) {
		return cacheService != null && playPath != null && playPath.length() > 0
				&& new File(cacheService.getPath(playPath)).exists();
	}

	/**
	 * Yields "audio_event".
	 */
	private static String eventName() {
		return VIEW_TYPE.toLowerCase() + EVENT_NAME;
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound, a playlist exists, and the service holds the same
		// list.
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService
						.getPlaylist());
	}

	// adopts the loaded playlist into the audio service, keeping the current track
	private void syncPlaylist(Playlist newPlaylist) {
		// When the receivers call this, the playlist field already holds newPlaylist, so the
		// matches test compares the service's list with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.matches((Object) playlist)) {
					// A service list that neither matches the current one nor is the same list as
					// the new one belongs to another playlist and is not replaced.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the item being
					// played; otherwise that item is located in the new list, first by item and
					// then by uri. For example, a track found at row 5 of the new list makes 5 the
					// new current index, while an index that is not valid leaves the new list's
					// own index as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, then replaces the service's
				// list; with no service list it is handed over directly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startTrack = 0;
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for the ringtone type only, the device has telephony. It
	 * then starts SetRingtoneService with the item, the playlist folder and the type; each failed
	 * check shows a toast instead.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex)
						: null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, typeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony()) {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(
							"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.AUDIO_ITEM",
							item);
					intent.putExtra(
							"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra(
							"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					typeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing telephony service counts as telephony; only a device reporting PHONE_TYPE_NONE is
	 * treated as having none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)
		getSystemService(TELEPHONY_SERVICE);
		return telephonyManager==null
				|| telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other type.
	 */
	private String typeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			break;
		}
		throw new IllegalArgumentException("Invalid type: "
				+ ringtoneType);
	}

	/**
	 * blinker is set when the activity is built, so this starts the blinking in practice.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Acts only once currentTimeView has been looked up; it then stops the blinker and leaves the
	 * time visible, whichever phase the blink was in.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void refreshPlayerUi() {
		// The seek bar is looked up afresh each call, because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When this playlist is not the service's, the player shows an idle state: disabled
			// seek bar, "0:00" times and the no-track title.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The seek bar's range is the track duration, so progress values and seekTo
					// positions share its units.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown yet or it is the no-track
					// text, so an error or status message already shown stays.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					String position;
					// A position or duration of -1 is treated as unknown and shown as "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						position = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						position = "0:00";
					}
					setCurrentTime(position);
					int duration = audioService.getDuration();
					position = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(position);
					if (audioService.isPlaying()) {
						// progressUpdater first runs one second later and keeps rescheduling
						// itself while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each refresh. Only user drags act, and they
				// seek only while the service plays this playlist; the time text follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int newPosition,
							boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(newPosition);
								}
								setCurrentTime(TimeFormatter.format(newPosition));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPause(audioService.isPlaying());
			}
		}
	}

	/**
	 * The pause button shows only when playback is running on this playlist; in every other case
	 * play shows and pause hides.
	 */
	private void updatePlayPause(boolean isPlaying) {
		if (isPlaying && isPlayingThisPlaylist()) {
			if (playButton == null) {
				playButton = findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions are ignored; other positions start playback of that row.
		if (position < 0) { // invalid, return
			return;
		}
		selectTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is pinned to the toolbar when shareAsActionEnabled, and removed otherwise; refresh
		// stays only when needRefreshAction.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A refresh animation requested before the menu existed starts now that refreshItem is
			// set.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check marks in the shuffle and repeat submenus follow the saved preferences, not the
		// playlist fields.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
				MenuItem checkedItem = shuffleMenu.findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Unhandled items go to the superclass. The shuffle items always do so after applying the
		// mode, and the repeat items do so when there is no playlist.
		boolean handled = true;
		int id = item.getItemId();
		switch (id) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.refresh:
			// The scroll position is saved before the list is rebuilt by expansion.
			saveListState();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share: {
			String toShare = "";
			// Prefers what the service is playing: listening_to with the now-playing text, then a
			// space and the uri when it is shareable. Without a service track, the local current
			// item is described; if the text is still empty, the app name is used.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					toShare = getString(R.string.listening_to, title);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.hasShareableUri()) {
					if (toShare.length() > 0) {
						toShare += " ";
					}
					toShare += playingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				toShare = describeItem(currentItem);
			}
			if (toShare.length() == 0) {
				toShare = getString(R.string.listening_to, AppInfo.getAppName(this,
						defaultTitleId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, toShare);
			startActivity(intent);
		}
			break;
		case R.id.goto_current_track:
			// Always answers with the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_on:
			setShuffle(Playlist.PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffle(Playlist.PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeat(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Returns the seek bar and elapsed time to the start without changing its enabled state or
	 * range.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Sets the local current index even without a service, then starts playback only when the
	 * adapter has an item at that row and the service is known. It binds again when the binding
	 * was lost, using the same play intent; otherwise it refreshes the player at once.
	 * trackTitleView is cleared so the next refresh takes the new track's title.
	 */
	private void selectTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startTrack = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(
					"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX",
					index);
			startService(intent);
			trackTitleView = null;
			if (!bound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Runs on the UI thread through seekBar.postDelayed. It stops rescheduling when the service is
	 * gone, the seek bar has been cleared by onStop, or playback is no longer running.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The view is looked up on first use and cached; a layout without it is skipped.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On connect: keeps the service, redraws the player, and resumes blinking if paused on this
	 * playlist. A service list that has items and is the same list replaces the local object, so
	 * both share one playlist; an empty or missing service list receives the local one. A pending
	 * auto-play or resume then starts unconditionally, and the mode buttons are updated.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			bound = true;
			refreshPlayerUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Sharing the service's object means index and mode changes made by the
						// service appear in this list without copying.
						playlist = servicePlaylist;
						audioService.startTrack = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startTrack = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					selectTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumePending = false;
				} else if (resumePending) {
					selectTrack(0);
					resumePending = false;
				}
			}
			refreshModeButtons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only bound is cleared; audioService keeps its last reference until onDestroy.
			bound = false;
		}
	};

	/**
	 * On connect, the cache service is switched to CACHE_FILENAME and given the old file to merge.
	 * On disconnect, cacheBound and cacheController are cleared and cacheService keeps its
	 * reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			cacheService.switchFilename(CACHE_FILENAME);
			cacheService.mergeAndDelete(OLD_CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheController = null;
		}
	};
	private boolean cacheBound;

	@Override
	protected void onDestroy() {
		// The time blink repeats until stopped, and would hold this activity.
		blinker.stop();
		// cancel(true) also interrupts the fetch's worker thread; pendingItem and audioService are
		// dropped before the superclass runs.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Both icons follow the saved preferences.
	 */
	private void refreshModeButtons() {
		Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		updateShuffleIcon(playlistMode);
		updateRepeatIcon(repeatMode);
	}

	/**
	 * Rebuilds the playlist in the manager service. The manager is first seeded with an empty
	 * playlist carrying the asset path, load mode, saved modes and owner class; the EXPAND intent
	 * then names the four resource arrays, the file name, and a save after expanding. The outcome
	 * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh animation runs until
	 * then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111299.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio111299_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio111299/playlist_562981_495624_111299";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.playlistMode = getSavedShuffleMode();
		playlistBuilder.repeatMode = getSavedRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio111299_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra(
				"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio111299_track_files);
		intent.putExtra(
				"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio111299_track_titles);
		intent.putExtra(
				"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio111299_track_descriptions);
		intent.putExtra(
				"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio111299_track_types);
		intent.putExtra(
				"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from saveRingtone and pick the ringtone, notification or alarm
		// type; a grant sets the pending row. The pending fields are cleared after every result,
		// granted or not, and also for codes handled by the superclass. A pending row of -1 fails
		// the index check in setAsRingtone with an error toast.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingMenuGroup = pendingTrackIndex = -1;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
		// An rgb of -1 leaves the controls' background as it is; the body text colour is always
		// passed on, where -1 again means theme colours.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout linearLayout = (LinearLayout)
					findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(bodyTextColor);
	}
	
	/**
	 * Expands the refresh item's action view when the menu already exists; otherwise records the
	 * request so onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		boolean start = true;
		if (refreshItem!=null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			start = false;
		}
		startProgressWhenReady = start;
	}
	
	/**
	 * Clears the deferred request even when there is no menu item to collapse.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem!=null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onDelayedAdLoad() {
		// The content ad is loaded again into the same layout as in onCreate.
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout); 
	}

	// brings the cache entries of the playlist in line with the files and the player state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services are read from the background thread.
		 */
		Audio111299 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// With a bound cache service and the audio service, every playlist entry is
			// reconciled: the downloaded flag must match a cached file and enabled caching; a
			// DOWNLOADED state without the flag is either confirmed or reset to NONE; QUEUED
			// entries download when auto-download is on; PLAYING or STREAMING entries that are not
			// the current track become STOPPED; the current track takes STREAMING, PLAYING or
			// PAUSED from the player. Without the audio service only the downloaded reconciliation
			// runs.
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.cacheService != null) {
				boolean canUseCache = CachePrefs.isCachingEnabled();
				boolean canDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, the condition below marks every PLAYING or
					// STREAMING entry as STOPPED, whatever isCurrent says.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled per item, so onStop's cancel ends it early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(canUseCache && activity.isCachedFile(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canUseCache && activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// cache state.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.updateStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (canUseCache && activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canUseCache && activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The Boolean tells onPostExecute whether any cache entry changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only for an uncancelled run that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Clears the fetch fields as showTrackInfo does, without showing any dialog.
	 */
	void clearPendingTrackInfo() { metadataTask = null; pendingItem = null; }
	/**
	 * Makes the next info dialog open at the top.
	 */
	void resetTrackInfoScroll() { trackInfoScrollY = 0; }
	// Nothing to do here: onPrepareDialog fills the info dialog's views from the fields.
	void updateTrackInfoViews() { }
}
