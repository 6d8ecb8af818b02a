/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService. Each
 * track's context menu can set it as a ringtone, notification or alarm sound, share it, show its
 * details, or manage its cached download. The playlist is either built at once from string-array
 * resources or, when it is expandable, loaded, expanded and saved by Audio111334_PlaylistManager
 * through intents; results come back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * the service and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so service state is read through the nullable audioService field. Shuffle and
 * repeat modes are stored in a named preferences file and copied into both this playlist and the
 * service's playlist. Track info dialog fields are kept in the bundle so the dialog can be rebuilt
 * after recreation.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
 * Audio activity
 */
public class Audio111334 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Analytics
    private static String getEventName() {
        // Lower-cases the activity type name and adds a suffix, so with ACTIVITY_TITLE_NAME set to
        // "Audio" the result is "audio_event".
        return ACTIVITY_TITLE_NAME.toLowerCase() + "_event";
    }
    
    // Activity
    final static String ACTIVITY_TITLE_NAME = "Audio";
    /**
     * Gives the localized toolbar title string. This can differ by device language, unlike the
     * fixed type name returned below.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio111334_activity_title);
    }
    /**
     * Gives the fixed constant, so the analytics type stays the same in every language.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TITLE_NAME;
    }

    // Dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
     * these values, so a new dialog needs a case in both.
     */
    static final int DIALOG_PROGRESS = 3;

    // Activity request codes
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Context menu group ids. onCreateItemContextMenu adds items in groups 1, 2, 3, 4 and 6, using
     * the playlist position as the item id, and onContextItemSelected switches on the group to
     * choose the action.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_TRACK_SKIP_PLAY = 14;
    private static final int MENU_GROUP_TRACK_PLAY = 15;
    private static final int MENU_GROUP_TRACK_PAUSE = 16;
    private static final int MENU_GROUP_TRACK_STOP = 17;
    private static final int MENU_GROUP_TRACK_RESET = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    // Preference keys
    private static final String AUDIOACTIVITY_PREFS_FILE_KEY =
            "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioActivity";
    /**
     * Keys in the activity-private preferences from getPreferences. savePlaybackState writes them
     * and updateRecyclerView reads listIndex to restore the scroll position; they are not in the
     * named file that holds the mode keys.
     */
    private static final String AUDIOACTIVITY_LISTINDEX_PREFKEY = "listIndex";
    private static final String AUDIOACTIVITY_PLAYERSTATE_PREFKEY = "playerState";
    private static final String AUDIOACTIVITY_CURRENTTRACK_PREFKEY = "currentTrack";

    // Intent extras
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * The autoplay extra carries a playlist index; onCreate reads it with a default of -1, which
     * means no track is to be played.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Enable functions
    private static boolean enabled = true;
    /**
     * Set by onToolbarSwatchReady and painted onto the music_controls view as its background.
     */
    private int toolbarColor;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // AudioCache content service
    private CacheSyncTask cacheTask;
    /**
     * Set in cacheConnection when the cache service connects, and null until then. Callers that
     * need the cache fall back to starting AudioCacheService with an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound;

    /**
     * Null whenever the receiver is not registered: onStart creates and registers it, and onStop
     * unregisters it and clears the field.
     */
    private AudioServiceReceiver audioReceiver;

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info description, restored in onPrepareDialog by a posted
     * scrollTo and saved from the live view in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is under way. It is stored in the
     * bundle under STATE_GETTING_TRACKINFO so a recreated activity can start the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo and clearPendingTask drop it once results arrive.
     */
    MetadataTask pendingTask;
    /**
     * Compared by isNewUrl and kept across recreation in the bundle. It is volatile, so a write
     * from one thread is seen by reads on another.
     */
    volatile String lastFailedUrl;
    private String statusText;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    // For saving instance state
    private static final String STATE_LAST_BAD_URL = "LastBad7Html";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; both sides must use
     * the same constant for a value to survive recreation.
     */
    private static final String STATE_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Playlist info
    private Playlist playlist;
    /**
     * True when the playlist comes from the playlist manager rather than from resources directly.
     * It controls the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * When true and the service is attached, updateRecyclerView and onServiceConnected start track
     * 0. onCreate starts it as false.
     */
    private boolean refreshPending;
    /**
     * The refresh action item, kept only when needRefresh is set. It stays null until
     * onCreateOptionsMenu runs, which is why showRefreshProgress may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start the animation later. It is also kept in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Index of a track to play once both the playlist and the service are ready; -1 means none. It
     * is cleared after its first use so it fires only once.
     */
    private int autoPlayTrack = -1;

    // Controls that may be displayed in the toolbar or the media controls bar
    int appLabelRes = -1;
    /**
     * Views below are found lazily with findViewById and cached. onStop clears seekBar and
     * titleView so they are looked up afresh on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Broadcast receivers
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Both receivers are registered in onStart and unregistered in onStop, and are null while
     * unregistered.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // RecyclerView
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate. Several methods call recyclerView.getAdapter() without a null check, so
     * they must not run before onCreate has assigned it.
     */
    protected RecyclerView recyclerView;

    // Permission request types to cache
    private int pendingRequestType = -1;
    /**
     * Pending permission request: the type (1 ringtone, 2 notification, 3 alarm) and the playlist
     * index. -1 means none. The pair is always reset together once the request ends.
     */
    private int pendingRequestTrack = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Toast for displaying messages
    private Toast toast = null;

    // Colors
    private int selectedColor = 0xDFFFFFFF;
    /**
     * Start values only. applyThemeColors replaces selectedColor for active controls and
     * unselectedColor for inactive mode indicators.
     */
    private int unselectedColor = 0xDFFFFFFF;

    // Markers
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so that onStart and playTrack do not bind twice. onStop
     * clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * These flags start true and gate both the context menu entries and the matching branches in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    // Blinker
    private boolean blinkVisible = false;

    // Build a user description of a track
    private String describeTrack(AudioItem track) {
        // Builds "title (album, artist, year)", leaving out empty parts, and then adds the URI
        // when it can be shared. For example, title "Horn", no album, artist "Bus" and year "2016"
        // give "Horn (Bus, 2016)". The result is always passed through the listening_to format,
        // even when the text is empty.
        String text = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                text = track.title;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean gotAlbum =
                         (album != null) &&
                         (album.length() > 0);
                boolean gotArtist =
                         (artist != null) &&
                         (artist.length() > 0);
                boolean gotYear =
                         (year != null) &&
                         (year.length() > 0);
                // The parentheses appear only if at least one of album, artist or year is present.
                // The order is fixed, with ", " between parts, so album "A" and artist "B" with no
                // year give " (A, B)".
                if (gotAlbum || gotArtist || gotYear) {
                    text = text + " (";
                    if (gotAlbum) {
                        text = text + album;
                        if (gotArtist) {
                            text = text + ", " + artist;
                        }
                        if (gotYear) {
                            text += ", " + year;
                        }
                    } else if (gotArtist) {
                        text = text + artist;
                        if (gotYear) {
                            text += ", " + year;
                        }
                    } else if (gotYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // The URI is added, after a space, only when hasShareableUri allows it; otherwise
                // the description holds the metadata alone.
                if (track.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + track.uri;
                }
            } else {
                // An untitled track is described by its URI alone. When the URI is also null or
                // empty, the text stays empty.
                String url = track.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Check for storage permission for audio file
    private void requestStoragePermission(int type, int track) {
        // Set up pending request
        pendingRequestType = type;
        // The pair is stored before any prompt, because the dialog callbacks and
        // onRequestPermissionsResult read it later. The type also serves as the permission request
        // code, which is why onRequestPermissionsResult switches on 1, 2 and 3.
        pendingRequestTrack = track;

        // Check request
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Explain request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        // OK requests the permission using pendingRequestType as the request code.
                        // Cancel, or any other button value, abandons the request.
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request permission
                                    ActivityCompat.requestPermissions(
                                        Audio111334.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // No storage permission - reset pending request
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Dismissing the dialog with back or by touching outside reaches this
                        // listener instead of onClick, so the pending pair has to be cleared here
                        // as well.
                        public void onCancel(DialogInterface dialog) {
                            // No storage permission - reset pending request
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, just request permission
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    type);
            }
        } else {
            // The permission is already granted, so the service starts at once: type 1 maps to
            // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other type starts
            // nothing, but the pending pair is still cleared below.
            switch (type) {
                case 1:
                    // Storage permission already granted, start the service
                    startSetRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // Storage permission already granted, start the service
                    startSetRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Storage permission already granted, start the service
                    startSetRingtoneService(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset pending request
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    // Read playlist and descriptions
    private void loadPlaylist(long maxage) {
        // Asks the playlist manager to read the saved playlist file, passing a maximum age in
        // milliseconds (DAY_IN_MILLIS is 86,400,000). The reply comes as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; the second makes the receiver call expandPlaylist.
        Intent loadIntent = new Intent(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager.action.LOAD",
                null,
                this,
                Audio111334_PlaylistManager.class);
        loadIntent.putExtra(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                "Audio111334_playlist.json");
        loadIntent.putExtra(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxage);
        startService(loadIntent);
    }

    // Show track info dialog
    void showTrackInfo(final AudioItem track, final StreamMetadata data) {
        // The pending fields are cleared on the caller's thread first. The dialog work is posted
        // to handler, which was created with the activity and so runs it on the main thread.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove progress dialog
                    removeDialog(DIALOG_PROGRESS);

                    // Show info message
                    if ((data == null) ||
                        (data == StreamMetadata.empty())) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The stream's song title goes after a blank line. For track "Radio" and
                        // song "Tune" on a system whose separator is "\n", the title becomes
                        // "Radio\n\nTune". The status line is the offline string when data.online
                        // is 0 and the online string otherwise.
                        String line = System.getProperty("line.separator");
                        String title = data.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle =
                                    track.title + line + line + data.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        String status = getString(data.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        trackInfoShoutcast =
                                status + line +
                                getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, data.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, data.maxListeners) + line +
                                getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    // These are cleared so that values from an earlier dialog are not shown; this
                    // path supplies no artist, album or year.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(track.uri);
                }
            });
        }
    }

    // Update play/pause button visiblity
    private void updatePlayPauseButtons(boolean playing) {
        // Check if playing
        boolean isplaying =
                playing &&
                isPlayingThisPlaylist();

        // Play button
        if (playButton == null) {
            // Buttons are looked up once and cached. Playing counts only when the service is on
            // this playlist, so while the service plays another playlist, Play stays visible and
            // Pause stays hidden.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isplaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isplaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Update the playlist mode indicator
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        // SHUFFLE keeps the current drawable and tints it with selectedColor. SEQUENTIAL and any
        // other mode reset the icon and tint it with unselectedColor.
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Update the playlist mode
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        // Set mode in this activity's playlist
        if (playlist != null) {
            // The local playlist gets the mode first and is reordered at once when shuffling, so
            // the list on screen shows the new order.
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set mode in service's playlist if possible
        Playlist service_playlist = null;
        // The service may hold its own playlist object, so the mode is also set there; without
        // this, playback would keep the old order.
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }
        if (service_playlist != null) {
            service_playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service list is shuffled only when there is no local playlist or
                // hasSameOrder reports that the two orders differ. A service list that already
                // matches the order on screen is left as it is.
                if ((playlist == null) ||
                    !service_playlist.hasSameOrder(playlist)) {
                    service_playlist.shuffle();
                }
            }
        }

        // Update indicator
        updateShuffleIndicator(mode);

        // Save playlist mode
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a loadShuffleMode call straight after this one
                // already reads the new mode.
                editor.commit();
            }
        }

        // Display toast with message
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Update the repeat mode indicator
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon
        // and differ only in tint: selectedColor for all tracks, unselectedColor for off.
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Update the repeat mode
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set mode in service if possible
        if (audioService != null) {
            // Both the service and this playlist get the mode, so the choice holds whether or not
            // the service currently plays this playlist.
            audioService.setRepeatMode(mode);
        }

        // Set mode in playlist if possible
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update indicator
        updateRepeatIndicator(mode);

        // Save playlist mode
        SharedPreferences sharedPreferences = getPrefs();
        // The mode is saved by name under REPEAT_MODE. loadRepeatMode reads it with valueOf, so
        // the stored text must stay a valid RepeatMode constant name.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display toast with message
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Show confirmation dialog
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        
        // One listener handles both OK and Cancel, and callers tell them apart by the which
        // argument (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog any other way calls
        // cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Handle metadata task
    private boolean isNewUrl(String url) {
        // True for any non-null URL that differs from lastFailedUrl. While lastFailedUrl is null,
        // every non-null URL counts as new, and a null URL never does.
        return (url != null) &&
               !url.equals(lastFailedUrl);
    }

    /**
     * Stores the pending pair and asks for confirmation. OK opens the system write-settings screen
     * with request code 50, and onActivityResult then checks canWriteSettings again before moving
     * on to the storage permission step.
     */
    private void  requestWriteSettingsPermission(int type, int track)
    {
        // Set up pending request
        pendingRequestType = type;
        pendingRequestTrack = track;

        // Show dialog
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                // Only OK leads to the settings screen; any other button abandons the request and
                // clears the pair.
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Set Intent to launch the settings activity
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: data URI opens the write-settings screen for this app
                            // rather than a general list.
                            intent.setData(Uri.parse("package:com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom"));

                            // Start the settings activity
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // No write settings permission - reset pending request
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                // Dismissing without a button also clears the pair, so onActivityResult cannot act
                // on a stale request later.
                public void onCancel(DialogInterface dialog) {
                    // No write settings permission - reset pending request
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            });
    }

    // Display toast with message
    private void showToast(String message) {
        // Display toast with message
        if ((message != null) &&
            (message.length() > 0)) {
            // The toast is created once with empty text and LENGTH_SHORT; later calls only replace
            // its text and show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Apply colors to UI controls
    private void applyThemeColors(int toolbarAccentColor)
    {
        // Get accent color
        if (toolbarAccentColor == -1) {
            // -1 means no accent color was given. In that case the icon color of the toolbar theme
            // is used when the theme attribute resolves to a non-zero id; otherwise selectedColor
            // keeps its earlier value. Because -1 is the same int as 0xFFFFFFFF, opaque white
            // cannot be passed as an accent.
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                selectedColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            selectedColor = toolbarAccentColor;
        }
        // The inactive color starts equal to the active one and is replaced by the theme's
        // inactive variant only when the toolbar theme resolves.
        unselectedColor = selectedColor;

        // Check toolbar accent color
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            unselectedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), selectedColor);
        }

        // Get and tint play button
        ImageView v = findViewById(R.id.play);
        // Play, pause, previous, next, the title and both time views get selectedColor. The two
        // mode indicators get unselectedColor here and are re-tinted later by
        // updateShuffleIndicator and updateRepeatIndicator.
        if (v != null) {
            v.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Get and tint pause button
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Get and color title
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(selectedColor);
        }

        // Get and color time current
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(selectedColor);
        }

        // Get and tint previous button
        v = findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Get and tint next button
        v = findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Get and tint shuffle indicator
        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Get and tint repeat indicator
        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Get and color time total
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(selectedColor);
        }
    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and the device has telephony when setting a phone
     * ringtone. Each failure shows a long toast. Success hands the item, folder and type to
     * SetRingtoneService. The type must be one of the three RingtoneManager types, because two
     * failure messages call getRingtoneTypeName, which throws for any other value.
     */
    private void startSetRingtoneService(int track, int type) {
        // Check for storage
        if (android.os.Environment.MEDIA_MOUNTED.equals(
                android.os.Environment.getExternalStorageState())) {
            // Verify playlist and track
            if (playlist != null) {
                // A null item covers both an out-of-range index and a null entry at a valid index;
                // both give the same error toast.
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Setting a phone ringtone needs a device with telephony.
                        // Notification and alarm sounds are allowed on any device.
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // Set up intent
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, its playlist folder and the ringtone type travel as
                            // extras; the service's outcome comes back through
                            // SetRingtoneReceiver.
                            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_TYPE", type);

                            // Start service
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Update current time text
    private void setCurrentTimeText(String time) {
        // Check current time view
        if (currentTimeView == null) {
            // The view is found on first use and cached. When the layout has no such view, the
            // call does nothing.
            currentTimeView = findViewById(R.id.time_current);
        }

        // Set current time text
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Update total time text
    private void setTotalTimeText(String time) {
        // Check total time view
        if (totalTimeView == null) {
            // Same lazy lookup as setCurrentTimeText; a missing view makes this a no-op.
            totalTimeView = findViewById(R.id.time_total);
        }

        // Set total time text
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // Play track
    private void playTrack(int index) {
        // Set playlist track
        if (playlist != null) {
            // The playlist's current index moves even when the checks below fail, so the list
            // highlight can change without playback starting.
            playlist.setCurrentIndex(index);
        }

        // Verify track
        boolean verified = false;
        // The track is checked through the adapter rather than the playlist, so a position the
        // adapter cannot supply starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(index) : null;
        if (track != null) {
            verified = true;
        }

        // Start service
        if (verified && (audioService != null)) {
            // Set playlist in service
            audioService.setPlaylist(playlist);
            // The start position is reset, and the service's own autoplay is switched off, so only
            // the index in this intent decides what plays.
            audioService.startTrack = 0;
            // These two assignments come before the intent is built, so the index extra alone
            // chooses the track.
            audioService.setAutoPlay(false);

            // Create intent
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio111334.this,
                    audioService.getClass());
            // The play action carries the index. startService keeps the service running even after
            // this activity unbinds.
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next title update look the view up again.
            titleView = null;
            // If the service is not bound yet, binding is requested and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    // Update track title
    private void setTrackTitle(String title) {
        // statusText mirrors the shown title so it can be saved under STATE_STATUS_TEXT. Other
        // code compares it with the no_track string to decide whether the title may be
        // overwritten.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Helper method to get the ringtone type name
    private String getRingtoneTypeName(int type) {
        // Maps a RingtoneManager type to its display string; for example, TYPE_ALARM gives the
        // alarm_sound string. Any other value throws IllegalArgumentException, so callers must
        // pass one of the three types.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // Expand playlist
    private void expandPlaylist() {
        // Uses the application context for the intent. The builder creates a playlist carrying the
        // path, the saved modes and the owner class, and it is stored in the manager's static slot
        // before the intent with the resource array ids is sent.
        Intent expandIntent = new Intent(
            "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio111334_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio111334/playlist_562981_495624_111334";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The static current playlist is set before the intent goes out. When the expansion
        // finishes, the receiver reads the result back from the same slot through
        // getCurrentPlaylist.
        Audio111334_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio111334_track_files);
        expandIntent.putExtra(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio111334_track_titles);
        expandIntent.putExtra(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio111334_track_descriptions);
        expandIntent.putExtra(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio111334_track_types);
        expandIntent.putExtra(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                "Audio111334_playlist.json");
        // Asking the manager to save after expanding means a later loadPlaylist can find the file;
        // onRestart picks between loading and expanding based on the manager's status.
        expandIntent.putExtra(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // The refresh animation starts now, or is deferred through progressWhenReady.
        // PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, hides it again.
        showRefreshProgress();
    }

    /**
     * The first call creates the adapter and later calls only hand it the new playlist. It then
     * restores the saved scroll position and, when the service is attached, uses up any pending
     * autoplay or refresh. With no recycler view it returns at once and touches nothing.
     */
    private void updateRecyclerView() {
        // Check recycler adapter
        if (recyclerView == null) {
            return;
        }

        // Check if need to instantiate playlist adapter
        if (recyclerView.getAdapter() == null) {
            // Instantiate recycler adapter
            PlaylistAdapter adapter =
                new PlaylistAdapter(
                    Audio111334.this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio111334);
            recyclerView.setAdapter(adapter);
        } else {
            // Update recycler adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get shared preferences for this activity
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Get last list index
            int listIndex = sharedPreferences.getInt(AUDIOACTIVITY_LISTINDEX_PREFKEY, 0);

            // Configure recycler view
            if (layoutManager != null) {
                // Scrolls to the first fully visible row saved by savePlaybackState, or to 0 when
                // nothing was saved.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Check if refresh pending
        if (playlist != null) {
            // A pending autoplay takes priority over refreshPending. A track plays only if the
            // service is stopped, or paused on a different playlist. For example, with
            // autoPlayTrack 2 and the service paused on this same playlist, nothing plays and the
            // request is simply cleared.
            if (audioService != null) {
                // Check if auto play track is pending
                if (autoPlayTrack >= 0) {
                    // Check if this is the playlist playing in the service
                    boolean playing_playlist = playlist.isSameAs(audioService.getPlaylist());

                    // Play if stopped, or paused on another playlist
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playing_playlist)) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when nothing was played, so an autoplay request from the intent
                    // is acted on at most once.
                    autoPlayTrack = -1;
                }

                // Check if refresh is pending
                else if (refreshPending) {
                    // Check if this is the playlist playing in the service
                    boolean playing_playlist = playlist.isSameAs(audioService.getPlaylist());

                    // Play if stopped, or paused on another playlist
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playing_playlist)) {
                        playTrack(0);
                    }
                }

                // Turn off refresh pending
                refreshPending = false;
            }
        }
    }

    // Get activity preferences
    private SharedPreferences getPrefs() {
        // A named private file shared by every instance of this activity; the PLAYLIST_MODE and
        // REPEAT_MODE keys live here, not in getPreferences.
        return getSharedPreferences(
                AUDIOACTIVITY_PREFS_FILE_KEY,
                MODE_PRIVATE);
    }

    // Load the repeat mode from activity preferences
    private Playlist.RepeatMode loadRepeatMode() {
        // The saved name defaults to OFF. valueOf never returns null, so the fallbacks below run
        // only when getPrefs returns null; an unknown stored name throws instead.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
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

    // Load the shuffle mode from activity preferences
    private Playlist.PlaylistMode loadShuffleMode() {
        // Same pattern as loadRepeatMode, with SEQUENTIAL as the default. valueOf either returns a
        // constant or throws, so the fallbacks apply only without preferences.
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(
                    sharedPreferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Save playback state
    private void savePlaybackState() {
        // Save current list position
        if (layoutManager != null){
            // Get first visible item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list, and is stored as 0 so scrollToPosition later gets a valid index.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Get shared preferences for this activity
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Get shared preferences editor
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    // Save first visible item
                    editor.putInt(AUDIOACTIVITY_LISTINDEX_PREFKEY, listIndex);

                    // Save playlist state
                    if (playlist != null) {
                        // The player state name and current index are written only when a playlist
                        // exists; the list index is written either way.
                        editor.putString(AUDIOACTIVITY_PLAYERSTATE_PREFKEY, playlist.playerState.name());
                        editor.putInt(AUDIOACTIVITY_CURRENTTRACK_PREFKEY, playlist.getCurrentIndex());
                    }

                    // Commit edits
                    editor.commit();
                }
            }
        }
    }

    // Check if playing this playlist
    private boolean isPlayingThisPlaylist() {
        // This only checks that the service holds a playlist isSameAs this one, not that it is
        // playing. Callers combine it with isPlaying or the broadcast state.
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    // Verify write settings permission
    private boolean canWriteSettings() {
        // Check settings permission request
        boolean can_write_settings = true;
        // Before API 23 (M) no runtime grant exists for writing system settings, so the answer is
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Get settings permission
            can_write_settings =
                    Settings.System.canWrite(this);
        }
        return can_write_settings;
    }

    // Check for telephony
    private boolean hasTelephony() {
        // Defaults to true when there is no TelephonyManager; only PHONE_TYPE_NONE, a device
        // without a phone radio, gives false.
        boolean has_telephony = true;
        TelephonyManager telMgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    has_telephony = false;
                    break;
            }
        }

        return has_telephony;
    }

    // Show refresh in progress
    private void showRefreshProgress()
    {
        // Expands the refresh item's action view when the item exists. Otherwise it records the
        // request in progressWhenReady, which onCreateOptionsMenu checks once the menu is built.
        boolean progressPending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            progressPending = true;
        }
        progressWhenReady = progressPending;
    }

    /**
     * Collapses the action view if the item exists and always clears progressWhenReady, so a later
     * menu rebuild does not start the animation again.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Synchronize a loaded playlist with the service's playlist
    private void synchronizeWithService(Playlist loadedPlaylist) {
        // Hands a freshly loaded playlist to the service, carrying over the service's current
        // track and player state. If the service's list neither matches the current playlist nor
        // isSameAs the loaded one, the method returns and the service keeps its own list
        // untouched.
        if ((audioService != null) &&
            (loadedPlaylist != null)) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.validate();
                if (!service_playlist.matches(playlist)) {
                    // Leave the service alone if this is not the same playlist
                    if (!service_playlist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // Transfer state from service playlist to new loaded one
                    int serviceTrack = service_playlist.getCurrentIndex();
                    if ((serviceTrack == -1) ||
                        !AudioItem.areSame(service_playlist.getItem(serviceTrack), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            serviceTrack = loadedPlaylist.indexOf(current);
                            if (serviceTrack == -1)
                            {
                                serviceTrack = loadedPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            serviceTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded playlist's current
                    // index as loaded.
                    if (loadedPlaylist.isValidIndex(serviceTrack)) {
                        loadedPlaylist.setCurrentIndex(serviceTrack);
                    }
                }
                // The player state is copied whenever the service has a playlist, whether or not
                // the index transfer above ran.
                loadedPlaylist.playerState = audioService.getState();
            }
            // The service receives the loaded list even when it had no playlist before, and the
            // start track is reset to 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startTrack = 0;
        }
    }

    /**
     * Looks up the seek bar again on each call. Controls are live only while the service is
     * attached and on this playlist; otherwise everything returns to the idle "0:00" and no-track
     * state.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) &&
                isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Durations and positions from the service share one unit, so the bar maximum is
                // the track length and each progress value maps straight onto it.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status is known, or the no_track placeholder is shown. A title
                    // set by a broadcast is kept.
                    if ((titleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // -1 means the service has no position, and it is shown as 0 at "0:00"; the
                    // same rule applies to the total time below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String curtime = TimeFormatter.format(pos);
                        setCurrentTimeText(curtime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        String totaltime = TimeFormatter.format(total);
                        setTotalTimeText(totaltime);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()){
                        // While playing, progressRunnable runs in one second and then keeps
                        // rescheduling itself for as long as the service reports playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user are acted on, so setProgress calls from this
                        // class do not loop back into seekTo. The time text updates even when the
                        // service is on another playlist.
                        if ((fromUser) &&
                            (audioService != null)){
                            // Seek if playing this playlist
                            if (isPlayingThisPlaylist()){
                                audioService.seekTo(progress);
                            }

                            // Update time display
                            String curtime = TimeFormatter.format(progress);
                            Audio111334.this.setCurrentTimeText(curtime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Without a track the bar is reset to 0, but the listener and buttons are still
                // set, since the service is on this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The idle branch also redraws all rows so per-row playing markers are cleared;
                // recyclerView must already be set.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Places this playlist in the manager's static slot and then sends the SAVE action for the
     * same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager.action.SAVE",
                null,
                Audio111334.this,
                Audio111334_PlaylistManager.class);
        saveIntent.putExtra(
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                "Audio111334_playlist.json");
        Audio111334_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Stop the blinker and show the current time (must be called from the UI thread)
    private void stopBlinking() {
        // Both the blinker and the time view must exist. The view is made visible again because
        // the blinker may have stopped while the time was hidden.
        if ((blinker != null) &&
            (currentTimeView != null)) {

            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row no longer bound,
        // are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The playlist position becomes each menu item's id, so onContextItemSelected gets the
        // track back from getItemId. Invalid positions produce no menu at all.
        if ((playlist != null) &&
            playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (item != null) {
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            // The ringtone entry also requires telephony, matching the check in
            // startSetRingtoneService. Notification and alarm entries do not require it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than from code.
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50 is handled. If the grant was given and a request is pending, the
        // flow moves on to the storage step, which may prompt again. If the grant is still
        // missing, the request is dropped. The superclass always sees the result.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) &&
                        (pendingRequestTrack != -1)) {
                        // Check storage permission
                        requestStoragePermission(pendingRequestType, pendingRequestTrack);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view id. Transport buttons act only once the service is attached;
     * prev and next fall back to moving the local selection without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set playlist in service
                    audioService.setPlaylist(playlist);
                    audioService.startTrack = 0;

                    // Create intent
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Play resumes at the playlist's current index, or index 0 when there is no
                    // playlist. Player type 0 is sent in every such intent in this class.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);

                    // Start service
                    startService(intent);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist it moves tracks itself; otherwise only the
                // local current index moves and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle starts from the saved mode, not the local playlist, so it stays
                // correct before any playlist has loaded.
                Playlist.PlaylistMode mode = loadShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(
                        Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(
                        Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu, and -1 marks an item
     * that is not from this menu. Every group handled in the switch returns true, even when its
     * action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get pending item
        int itemPos = item.getItemId();
        if (itemPos == -1) {
            return super.onContextItemSelected(item);
        }

        // Get context menu group
        int group = item.getGroupId();
        switch (group) {
            // Ringtone, notification and alarm first need the system write-settings grant and then
            // the storage grant. Types 1, 2 and 3 passed here become the permission request codes
            // that onRequestPermissionsResult maps back to RingtoneManager types.
            case MENU_GROUP_RINGTONE:
                // Start processing if enabled
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Check storage permission
                        requestStoragePermission(1, itemPos);
                    }
                    else {
                        // Request write system settings permission
                        requestWriteSettingsPermission(1, itemPos);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                // Start processing if enabled
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        // Check storage permission
                        requestStoragePermission(2, itemPos);
                    }
                    else {
                        // Request write system settings permission
                        requestWriteSettingsPermission(2, itemPos);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                // Start processing if enabled
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // Check storage permission
                        requestStoragePermission(3, itemPos);
                    }
                    else {
                        // Request write system settings permission
                        requestWriteSettingsPermission(3, itemPos);
                    }
                }
                break;

            // Sharing uses describeTrack and falls back to the app name when the description is
            // empty. The text is offered as text/plain to any app that accepts ACTION_SEND.
            case MENU_GROUP_SHARE:
                // Start processing if enabled
                if (shareEnabled) {
                    // Verify track
                    boolean verified = false;
                    AudioItem track = null;
                    if (playlist != null) {
                        track = playlist.getItem(itemPos);
                        if (track != null) {
                            verified = true;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Share if verified
                    if (verified) {
                        // Get description
                        String description = describeTrack(track);
                        if (description.length() == 0) {
                            description = getString(
                                    R.string.listening_to,
                                    AppInfo.getAppName(
                                            this,
                                            appLabelRes));
                        }

                        // Set up intent
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);

                        // Share
                        startActivity(intent);
                    }
                }
                break;

            // Track info only records the track and shows the progress dialog; onPrepareDialog
            // then picks and starts the right metadata task for pendingTrack.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemPos);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Both download groups accept only cacheable items that are not live streams; other
            // items are ignored.
            case MENU_GROUP_CACHE_DOWNLOAD:
            case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem cur_item = playlist.getItem(itemPos);
                    if ((cur_item != null) &&
                        cur_item.isCacheable() &&
                        !cur_item.type.isLiveStream()) {
                        if (group == MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). The play intent carries the index, playlist id,
                            // manager prefix, optional title and a nested load intent, so playback
                            // can restore the playlist first.
                            int requestCode = RequestCodes.next();
                            Playlist item_playlist = playlist;
                            String item_title = cur_item.title;

                            // Play track after download
                            Intent playIntent = new Intent(
                                    "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.PLAY",
                                    null,
                                    Audio111334.this,
                                    AudioService.class);
                            playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX", itemPos);
                            playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);
                            if (item_playlist != null) {
                                playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_ID", item_playlist.id);
                            }
                            playIntent.putExtra(
                                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio111334_PlaylistManager.getActionPrefix());
                            if ((item_title != null) &&
                                    !item_title.isEmpty()) {
                                playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TITLE", item_title);
                            }

                            // Set playlist load intent to restore the playlist before auto-playing
                            Intent loadIntent = Audio111334_PlaylistManager.createLoadIntent(
                                    Audio111334.this,
                                    "Audio111334_playlist.json");
                            playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio111334.this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));

                            // Set play intent
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    Audio111334.this,
                                    requestCode,
                                    playIntent,
                                    0);
                            if (pendingIntent != null) {
                                // Start download
                                if (audioCacheService != null) {
                                    // With the cache service bound, the download and its autoplay
                                    // intent are queued directly; otherwise the same request is
                                    // sent to AudioCacheService as a DOWNLOAD intent carrying the
                                    // AUTOPLAY extras.
                                    audioCacheService.enqueueDownload(cur_item.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", cur_item.uri);
                                    downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                // Analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio111334.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Just download track
                            if (audioCacheService != null) {
                                // A plain download carries no play intent. The fallback intent
                                // sets AUTOPLAY to false so the service only fetches the file.
                                audioCacheService.download(cur_item.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", cur_item.uri);
                                downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case MENU_GROUP_CACHE_CANCEL:
                // Cancelling needs the bound cache service; unlike download and delete, it has no
                // intent fallback.
                if ((playlist != null) &&
                    (audioCacheService != null)) {
                    AudioItem cur_item =
                            playlist.getItem(itemPos);
                    if (cur_item != null) {
                        // Cancel download
                        audioCacheService.cancelDownload(cur_item.uri);
                    }
                }
                break;

            case MENU_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem cur_item =
                            playlist.getItem(itemPos);
                    if (cur_item != null) {
                        // Delete goes straight to the bound service or, failing that, through a
                        // DELETE intent with the item's URI.
                        if (audioCacheService != null) {
                            // Delete file
                            audioCacheService.deleteCachedFile(cur_item.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", cur_item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_TRACK_SKIP_PLAY:
            case MENU_GROUP_TRACK_PLAY:
                // Both play groups start the chosen index through playTrack, which also sets the
                // playlist on the service.
                playTrack(itemPos);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_TRACK_PAUSE:
                if ((audioService != null) &&
                    (playlist != null)) {
                    // Make sure it's the desired playlist
                    boolean verified = false;
                    // Pause and stop act only if the service is on this playlist and the chosen
                    // row is the current track. Otherwise nothing happens, but true is still
                    // returned.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemPos)) {
                        verified = true;
                    }

                    // Pause the current track
                    if (verified) {
                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio111334.this,
                            audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_TRACK_STOP:
                if ((audioService != null) &&
                        (playlist != null)) {
                    // Make sure it's the desired playlist
                    boolean verified = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemPos)) {
                        verified = true;
                    }

                    // Stop the current track
                    if (verified) {
                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio111334.this,
                            audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_TRACK_RESET:
                if ((audioService != null) &&
                        (playlist != null)) {
                    // Update cache
                    boolean modified = false;
                    // For the current track on this playlist, playback is rewound to 0 and the
                    // saved cache progress is reset. For any other row, only the cache progress is
                    // reset, which needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemPos)) {
                        // Rewind the current track
                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(
                                playlist.getUri(itemPos),
                                0);
                        }
                        modified = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(
                            playlist.getUri(itemPos),
                            0);
                        modified = true;
                    }

                    // Refresh if modified
                    if (modified)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wires up the controls and the list, restores the bundle state, reads the autoplay request
     * and then gets the playlist. Restoring comes before the playlist step because the track info
     * flags change the load's maximum age. A load already running is not restarted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize core
        super.onCreate(savedInstanceState);

        // Save broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio111334_activity_title);

        // Inflate media controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The media controls are inflated from a stub before the buttons below are looked up,
        // since those views live in the inflated layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout. onToolbarSwatchReady
            // finds R.id.music_controls only if that layout declares this id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Initialize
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
        ImageButton image_button = findViewById(R.id.prev);
        if (image_button != null) {
            image_button.setOnClickListener(this);
        }
        image_button = findViewById(R.id.next);
        if (image_button != null) {
            image_button.setOnClickListener(this);
        }
        ImageButton playlist_mode_button = findViewById(R.id.indicator_shuffle);
        if (playlist_mode_button != null) {
            playlist_mode_button.setOnClickListener(this);
        }
        ImageButton repeat_mode_button = findViewById(R.id.indicator_repeat);
        if (repeat_mode_button != null) {
            repeat_mode_button.setOnClickListener(this);
        }

        // Configure recycler view
        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that its own size does not depend on the adapter contents,
        // so item changes skip a full relayout.
        recyclerView.setHasFixedSize(true);

        // Create recycler
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get accent color
        if (appLabelRes == -1) {
            // The label resource is resolved once; the share fallback text uses it to get the app
            // name.
            appLabelRes = AppInfo.getLabelRes(this);
        }

        // Get save instance state
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Reshowing track info
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACKINFO);

            lastFailedUrl = savedInstanceState.getString(STATE_LAST_BAD_URL);

            // A saved pending track means a track info fetch was interrupted. gettingTrackInfo
            // then selects the zero maximum age for the load below.
            pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_TRACKINFO);
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY =  savedInstanceState.getInt(STATE_TRACKINFO_SCROLLY, 0);

            // Get status text
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                // The saved title is shown at once so the bar does not briefly show a placeholder.
                setTrackTitle(statusText);
            }

            // Get if refresh action button needs to animate
            progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);

            // Get need refresh action button
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);

            // Get playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // Get intent
        Intent intent = getIntent();
        if (intent != null) {
            // Check if autoplay is requested
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Initialize refresh pending
        refreshPending = false;

        // Check if playlist load is pending
        if (!Audio111334_PlaylistManager.isLoading(this)) {
            // Check if playlist can be expanded
            boolean can_expand = Playlist.isExpandable(
                    Audio111334.this,
                    R.array.Audio111334_track_types,
                    R.array.Audio111334_track_files);
            // A load that is already running is not started again. An expandable playlist is
            // loaded from its saved file with a 24-hour max age, or 0 while track info is being
            // restored.
            playlistExpandable = can_expand;

            // Load or create playlist
            if (playlistExpandable) {
                // Save refresh is needed
                needRefresh = true;

                // Load playlist from internal storage
                loadPlaylist(
                        ((showingTrackInfo) || (gettingTrackInfo)) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Create playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A playlist that cannot be expanded is built from the resource arrays on this
                // thread, so the list can be filled right away without any broadcast.
                builder.path = "Audio111334/playlist_562981_495624_111334";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio111334_track_files,
                        R.array.Audio111334_track_titles,
                        R.array.Audio111334_track_descriptions,
                        R.array.Audio111334_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateRecyclerView();
            }
        } else {
            // Save refresh is needed
            if (savedInstanceState == null) {
                // These are recomputed only on a fresh start; after recreation the values restored
                // from the bundle stand.
                needRefresh = Playlist.isExpandable(
                        Audio111334.this,
                        R.array.Audio111334_track_types,
                        R.array.Audio111334_track_files);
                playlistExpandable = needRefresh;
            }

            // Show progress if loading
            if (Audio111334_PlaylistManager.isExpanding(this)) {
                // If the manager is already expanding, the refresh animation is shown to reflect
                // it; PLAYLIST_EXPANDED hides it later.
                showRefreshProgress();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get and update ad host layout
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Update window parameters
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is kept in the rotation field, which starts at -1.
            rotation = display.getRotation();
        }

        // Update theme
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created here once per id until removeDialog drops them; onPrepareDialog
     * runs on every showDialog, so the content is filled there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling tears the dialog down only when a task exists; removeDialog makes the
                // next showDialog build a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progress;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView =
                    LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info,
                    null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareAsAction set, share appears as a toolbar icon; otherwise the item is removed
        // from the menu.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set. A progress request made before
        // the menu existed is carried out here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and menu with a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the superclass step, the content ad is loaded again into the same host layout used in
     * onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        // Call superclass delayed ad load
        super.onDelayedAdLoad();

        // Get and update ad host layout
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Stops the blinker, whose repeating runs would otherwise hold this activity, and cancels any
     * metadata task with interruption. The service binding itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        // The time blink repeats until stopped, and would hold this activity.
        blinker.stop();
        // Cancel pending task
        if (pendingTask != null) {
            // Stop metadata task
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Remove pending track
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true. Unhandled items, and the shuffle items, which set the mode
     * and then leave handled false, are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before the playlist is rebuilt, so updateRecyclerView
            // can return to it afterwards.
            case R.id.refresh:
                // Save playback state
                savePlaybackState();

                // Expand playlist
                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // Build description
                String description = "";
                // The service's now-playing text and current URI are preferred. Without a service
                // track, the local current item is described instead, and the app name is the last
                // fallback.
                if ((audioService != null) &&
                    audioService.hasTrack()) {
                    // Get now playing text
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if ((title != null) &&
                        (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    // Get URL of current track
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) &&
                        track.hasShareableUri()) {
                        String url = track.uri;
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + url;
                    }
                }
                else if ((playlist != null) &&
                         (playlist.getCurrentIndex() != -1)) {
                    // Get description of current track
                    AudioItem track = playlist.getCurrentItem();
                    description = describeTrack(track);
                }
                if (description.length() == 0) {
                    description = getString(
                            R.string.listening_to,
                            AppInfo.getAppName(
                                    this,
                                    appLabelRes));
                }

                // Set up intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                // Share
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Shuffle choices also reach the superclass, since handled stays false.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        // Handle default
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        // Fall through to default
        return false;
    }

    /**
     * The scroll position and player state are saved on every pause, so they exist even if the
     * process is then killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        // Reset retaining instance flag
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Prepare dialog based on id
        switch (id) {
            // Runs each time the info dialog is shown. The title falls back to track_has_no_title,
            // and each optional section's heading, divider and text are shown only when that field
            // is non-empty.
            case DIALOG_TRACK_INFO:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    // Title
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = getString(R.string.track_has_no_title);
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        }
                        tv.setText(title);
                    }

                    // Artist
                    View hv = trackInfoView.findViewById(R.id.artist_heading);
                    View lv = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (hv != null) {
                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null) {
                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hv != null) {
                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null) {
                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    hv = trackInfoView.findViewById(R.id.album_heading);
                    lv = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (hv != null) {
                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null) {
                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hv != null) {
                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null) {
                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    hv = trackInfoView.findViewById(R.id.year_heading);
                    lv = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (hv != null) {
                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null) {
                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hv != null) {
                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null) {
                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lv = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (hv != null) {
                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null) {
                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hv != null) {
                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null) {
                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    hv = trackInfoView.findViewById(R.id.description_heading);
                    lv = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (hv != null) {
                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null) {
                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Set scroll view scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because, before layout, the content has no
                                // height and an immediate scrollTo would be clamped to 0.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (hv != null) {
                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null) {
                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the metadata fetch for pendingTrack, choosing the task by track type. Without
            // a pending track, an error runnable closes the dialog and shows a toast.
            case DIALOG_PROGRESS:
                AudioItem track = pendingTrack;
                if (track != null) {
                    // Check if live stream
                    if (track.type.isLiveStream()) {
                        // A live stream is queried only if its URL is not the last one that
                        // failed; a failed URL gets empty metadata at once instead of being
                        // requested again.
                        if (isNewUrl(track.uri)) {
                            // Remember track
                            pendingTrack = track;

                            // Get metadata
                            TrackSelectionListener selectionListener =
                                new TrackSelectionListener(this, track);
                            StreamMetadataTask task =
                                new StreamMetadataTask(selectionListener);
                            pendingTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    } else {
                        // Remember track
                        pendingTrack = track;

                        // Load track info
                        TrackInfoLoadedListener listener =
                            new TrackInfoLoadedListener(this, track);
                        // Bundled assets are opened as file descriptors from the playlist folder;
                        // other tracks are loaded from their URI by FileLoadTask.
                        if (track.isAsset()) {
                            // Get metadata
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {
                                // Get filename
                                String filename = track.uri;

                                // Get full path to file (after a rotation the progress
                                // dialog is back before the playlist, so its folder is named here)
                                String path = (playlist != null) ? playlist.folder : "Audio111334/playlist_562981_495624_111334";
                                // The path is the folder plus "/" plus the file name, so folder
                                // "A/b" and file "x.mp3" give "A/b/x.mp3". A null or empty folder
                                // leaves just the file name.
                                if (path != null &&
                                    !path.equals("")) {
                                    path += "/" + filename;
                                }
                                else {
                                    path = filename;
                                }

                                // Load track info
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException ex) {
                                // Could not read the asset file
                                ex.printStackTrace();

                                // Remove task and track
                                pendingTask = null;
                                // When the asset cannot be opened, the pending state is cleared
                                // and the dialog shows the title and description without file
                                // details.
                                pendingTrack = null;

                                // Display track info
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, track));
                                }
                            }
                        } else {
                            // Get metadata
                            FileLoadTask task = new FileLoadTask(listener);
                            pendingTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu is
     * prepared. Repeat defaults to off for any mode not listed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checked states for menu items
        SubMenu subMenu;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = loadShuffleMode();
                menuItem = subMenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Fall through
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the types from requestStoragePermission, and an empty grantResults means
     * the prompt was cancelled. The pending pair is cleared after every result, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Re-start the set ringtone service if this request was granted
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, start set ringtone service
                    startSetRingtoneService(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, start set notification sound service
                    startSetRingtoneService(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, start set alarm sound service
                    startSetRingtoneService(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Only for an expandable playlist: the manager's saved status decides whether to expand again,
     * for EXPANDED, or to reload the file with a one-day maximum age, for SAVED. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Get playlist
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio111334_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call superclass restore instance state
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back, so each key here must match a read there.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save task track
        if (pendingTrack != null) {
            // The pending track is written only while a fetch runs; its absence tells onCreate
            // that nothing was in progress.
            savedInstanceState.putParcelable(STATE_GETTING_TRACKINFO, pendingTrack);
        }

        // Save last bad URL
        savedInstanceState.putString(STATE_LAST_BAD_URL, lastFailedUrl);

        // Save dialog active
        savedInstanceState.putBoolean(STATE_SHOWING_TRACKINFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no value
        // is stored and onCreate's default of 0 applies.
        if (showingTrackInfo &&
            (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }

        // Save fields displayed in destroyed dialog
        savedInstanceState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);

        // Save if refresh action button needs to animate
        savedInstanceState.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);

        // Save need refresh action button
        savedInstanceState.putBoolean(STATE_NEED_REFRESH, needRefresh);

        // Save playlist is expandable
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        // Save status text
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the service once per start, registers the three local receivers if they are absent,
     * and then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindRequested) {
            // Start service
            bindRequested = true;
            // bindRequested is set before binding, so a playTrack call before the connection
            // arrives does not bind a second time.
            Intent intent = new Intent(
                    "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and start receiver
        if (audioReceiver == null) {
            // Register broadcast receivers
            IntentFilter intentFilter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers are registered with LocalBroadcastManager, so they get only broadcasts
            // sent inside this app's process.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Set up ringtone receiver
        if (ringtoneReceiver == null) {
            // Configure intent filter
            IntentFilter intentFilter = new IntentFilter(
                    "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // The ringtone receiver gets the service's success and error actions.
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register playlist manager receiver
        if (playlistReceiver == null) {
            // The playlist receiver listens for load, not-loaded, save, expand and error results
            // from the manager.
            IntentFilter intentFilter = new IntentFilter(
                    "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update player UI
        updatePlayerUi();
    }

    /**
     * Saves the expandable playlist unless a save is already running, cancels the cache task,
     * releases the binding and receivers, and drops cached views. unbindService runs even when
     * only a bind was requested, and both flags are then cleared so onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            if (!Audio111334_PlaylistManager.isSaving(this)) {
                // Save playlist however it is
                savePlaylist();
            }
        }

        // Stop cache task
        if (cacheTask != null) {
            // Cancelling with interruption and clearing the field lets a later start create a
            // fresh task.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear cached views
        titleView = null;
        // Cached views are cleared; this also stops progressRunnable, which returns when seekBar
        // is null.
        seekBar = null;

        // Clear refresh in progress
        hideRefreshProgress();
    }

    /**
     * -1 means no toolbar color, so the background is left alone. The accent is passed on even
     * when -1, so applyThemeColors then falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // Set toolbar colors
        if (toolbarColor != -1) {
            // Store the toolbar color
            this.toolbarColor = toolbarColor;

            // Color the toolbar wrapper
            LinearLayout viewGroup = findViewById(R.id.music_controls);
            if (viewGroup != null) {
                viewGroup.setBackgroundColor(this.toolbarColor);
            }
        }

        // Color media controls
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Service broadcasts are ignored unless the service is on this playlist. Each state change
     * also redraws the rows so their playing markers follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore if not playing this list
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.STATE");
                intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; valueOf
                // throws for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // On stop, the bar and time reset and the title is blanked, unless it
                        // already shows the no_track placeholder.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Initialize timer
                        setCurrentTimeText("0:00");

                        // Update UI
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Update UI
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused, the current time blinks until stopBlinking or another state
                    // ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // While preparing, the service's title is shown and the Pause button appears
                    // before sound starts.
                    case Preparing:
                        // Get playing track's title
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        // Update UI
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when the seek bar is cached; onStop clears it, so
                // updates after stop do nothing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);
                    seekBar.setProgress(position);
                    setCurrentTimeText(time);
                }
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track placeholder. When the service is
                // stopped and a real title is showing, the title is blanked instead of replaced.
                if ((nowPlaying == null) ||
                    (nowPlaying.length() == 0)) {
                    // Set default text
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Don't change status text
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title.
                String error = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes load, expand and error results from the playlist manager and makes the new playlist
     * current.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced, because isSameAs must
                // compare against the old list. With no service it is false, with a service that
                // has no list it is true, and otherwise it is whether the service holds the old
                // list.
                boolean update_service =
                    (audioService == null) ?
                        false :
                        ((audioService.getPlaylist() == null) ?
                                true :
                                audioService.getPlaylist().isSameAs(playlist));

                // Copy mode and current track to new playlist
                Playlist.RepeatMode repeat_mode = loadRepeatMode();
                Playlist.PlaylistMode playlist_mode = loadShuffleMode();
                Playlist loaded_playlist = Audio111334_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null) {
                    // Transfer state from old playlist to new one
                    playlist = loaded_playlist;
                    // Saved modes override whatever the loaded file contained, so the user's
                    // latest choice wins.
                    playlist.repeatMode = repeat_mode;
                    playlist.playlistMode = playlist_mode;

                    // Synchronize loaded playlist with service
                    synchronizeWithService(playlist);

                    // Update recycler view
                    updateRecyclerView();

                    // Update mode indicators
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save
                    savePlaylist();

                    // Update service
                    if (update_service) {
                        // The service is moved to the new list only when it was following this
                        // activity's old one or had no list.
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }

                    // Update UI
                    updatePlayerUi();
                    // If the service is paused on this playlist, the time starts blinking, just as
                    // the Paused broadcast would.
                    if ((audioService != null) &&
                        (isPlayingThisPlaylist()) &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist
                expandPlaylist();
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean update_service =
                    (audioService == null) ?
                        false :
                        ((audioService.getPlaylist() == null) ?
                                true :
                                audioService.getPlaylist().isSameAs(playlist));

                // Copy mode and current track to new playlist
                Playlist.RepeatMode repeat_mode = loadRepeatMode();
                Playlist.PlaylistMode playlist_mode = loadShuffleMode();
                Playlist loaded_playlist = Audio111334_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null) {
                    // Same takeover as in the loaded case, but without saving and without
                    // refreshing the player UI.
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.playlistMode = playlist_mode;

                    // Synchronize loaded playlist with service
                    synchronizeWithService(playlist);

                    // Update recycler view
                    updateRecyclerView();

                    // Update mode indicators
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Update service
                    if (update_service) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }
                }

                // Turn off refresh animation
                hideRefreshProgress();
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111334.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // Get playlist status
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist entry's cache record in line with the files on
     * disk and the service's playback state. It returns whether anything changed, and a change
     * redraws the list. Everything is read through activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio111334 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Default to no changes
            boolean modified = false;

            // Verify playlist and audio cache service
            if ((activity.playlist != null) &&
                (activity.audioCacheService != null)) {
                // Get settings
                boolean caching_enabled = CachePrefs.isCachingEnabled();
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean downloading_enabled = CachePrefs.isAutoDownloadEnabled();

                // Update playlist from service
                if (activity.audioService != null) {
                    // Check if this is the service playlist
                    boolean is_service_playlist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Get currently playing track
                    AudioItem current_track;
                    // The current track matters only when the service plays this playlist;
                    // otherwise a placeholder from AudioItem.empty() stands in.
                    if (is_service_playlist) {
                        current_track = activity.audioService.getCurrentItem();
                    }
                    else {
                        current_track = AudioItem.empty();
                    }

                    // Update each item
                    int count =
                            activity.playlist.size();
                    // The loop also checks isCancelled, so a cancel stops it between items.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem cur_item =
                                activity.playlist.getItem(i);
                        if (cur_item != null) {
                            // Get URL and determine if it matches the current track
                            String url = cur_item.uri;
                            boolean is_current_track =
                                cur_item.isSameAs(current_track);

                            // Check if known URL
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cur_cache_item =
                                    activity.audioCacheService.getItem(url);
                                // A record marked downloaded loses the mark when caching is off or
                                // its file is missing; an empty file name counts as missing.
                                if (cur_cache_item.downloaded) {
                                    // If caching is not enabled or the file doesn't exist, clear downloaded flag
                                    if ((!caching_enabled) ||
                                        activity.audioCacheService == null ||
                                        (cur_cache_item.fileName == null) ||
                                        (cur_cache_item.fileName.length() == 0) ||
                                        !new File(activity.audioCacheService.getPath(cur_cache_item.fileName)).exists()) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                } else {
                                    // Reset status of downloaded items
                                    if (cur_cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If caching is enabled and the file exists, set downloaded flag
                                        if (caching_enabled &&
                                            activity.audioCacheService != null &&
                                            (cur_cache_item.fileName != null) &&
                                            (cur_cache_item.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getPath(cur_cache_item.fileName)).exists()) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }

                                // Start downloads of items that were queued
                                CacheItem.CacheState cache_state = cur_cache_item.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is cacheable and not a live stream.
                                if (downloading_enabled &&
                                    (cache_state == CacheItem.CacheState.QUEUED)) {
                                    if (cur_item.isCacheable()) {
                                        if (!cur_item.type.isLiveStream()) {
                                            activity.audioCacheService.download(cur_item.uri);
                                        }
                                    }
                                }

                                // Reset status of playing items that are not the current track
                                else if ((cache_state == CacheItem.CacheState.PLAYING) ||
                                         (cache_state == CacheItem.CacheState.STREAMING)) {
                                    // PLAYING or STREAMING left on a record that is not the
                                    // current track becomes STOPPED.
                                    if (!is_service_playlist ||
                                        !is_current_track) {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Get current track status
                            if (is_service_playlist &&
                                is_current_track) {
                                CacheItem.CacheState cacheState;
                                // The current track is marked STREAMING, PLAYING or PAUSED from
                                // the service. When it is neither playing nor paused, continue
                                // skips its update.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                // Update state in cache
                                activity.audioCacheService.updateStatus(url, cacheState);
                                modified = true;
                            }
                        }
                    }
                }

                // Set cache status from downloaded state only
                else {
                    // Without a service, only the downloaded flag and DOWNLOADED state are checked
                    // against the file; playback states stay as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem cur_item = activity.playlist.getItem(i);
                        if (cur_item != null) {
                            // Get URL
                            String url = cur_item.uri;
                            if (activity.audioCacheService.hasEntry(url)) {

                                // Get cache item
                                CacheItem cur_cache_item =
                                    activity.audioCacheService.getItem(url);

                                // Check if file exists - delete downloaded flag if not
                                if (cur_cache_item.downloaded) {
                                    if ((!caching_enabled) ||
                                            (activity.audioCacheService == null) ||
                                            (cur_cache_item.fileName == null) ||
                                            (cur_cache_item.fileName.length() == 0) ||
                                            !new File(activity.audioCacheService.getPath(cur_cache_item.fileName)).exists()) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                }

                                // Reset status of downloaded items
                                else
                                if (cur_cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((!caching_enabled) ||
                                            (activity.audioCacheService == null) ||
                                            (cur_cache_item.fileName == null) ||
                                            (cur_cache_item.fileName.length() == 0) ||
                                            !new File(activity.audioCacheService.getPath(cur_cache_item.fileName)).exists()) {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed so it passes through the untyped AsyncTask result.
            return new Boolean(modified);
        }

        /**
         * Runs on the main thread and redraws the list only if the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Get result
            Boolean modified = (Boolean) result;

            // Check cancelled and results
            if (!isCancelled() && modified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper.
     */
    final private Handler handler = new Handler();
    /**
     * On connect, the service reference is taken from the binder, the UI is refreshed, and the two
     * playlists are reconciled. An empty service gets this list. A matching service list replaces
     * the local one, so both sides share a single object. Pending autoplay or refresh then starts
     * here, unlike updateRecyclerView, without checking the player state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update UI
            updatePlayerUi();          
            
            // The paused state is shown by blinking from the moment of connection, since no Paused
            // broadcast will arrive for it.
            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start blinking
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Update playlist
            if ((playlist != null) && (audioService != null)) {
                // Check for service's playlist
                Playlist service_playlist = audioService.getPlaylist();

                // Try to set the playlist in the service
                if ((service_playlist == null) || (service_playlist.size() == 0)) {
                    // Set playlist in service
                    audioService.setPlaylist(playlist);
                    // A service with no playlist, or an empty one, gets this activity's list
                    // without autoplay.
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // See if playlists match
                    if (playlist.isSameAs(service_playlist)) {
                        // Use the service's playlist
                        playlist = service_playlist;
                        // Adopting the service's object means later mode changes and index moves
                        // affect both at once.
                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);

                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                }

                // Check if auto play track is pending
                if (autoPlayTrack >= 0) {
                    // Autoplay wins over refresh, and both flags are cleared so they fire once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Update indicator states from playlist
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Null until the service connects and again after onDestroy; every use is guarded or runs
     * after a check for this.
     */
    private AudioService audioService;
    /**
     * switchFilename runs before mergeAndDelete, so the merge happens with audio_cache.dat already
     * selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Switch to audio cache database
            audioCacheService.switchFilename("audio_cache.dat");

            // Merge and delete the activity's own cache database
            audioCacheService.mergeAndDelete("Audio111334_cache.dat");
        }

        // On disconnect the flag and the controller are cleared.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheController = null;
        }
    };
    private AudioCacheController cacheController;
    // Blinks the current time while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips visibility. Since blinkVisible starts false, the first run hides the
            // time and the next shows it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the bar and time from the service once per run and reschedules itself every 1000 ms
     * while playing. It stops as soon as the service or the cached seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if ((audioService == null) ||
                (seekBar == null)) {
                return;
            }

            // For a -1 position the time text shows "0:00".
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String time = TimeFormatter.format(position);
                setCurrentTimeText(time);
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Small helpers that the static runnables below call, since they hold only a reference to the
     * activity.
     */
    void clearPendingTask() { pendingTask = null; pendingTrack = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }
    void enableMediaButtons() { }

    /**
     * Shows item's title and description in the track info dialog without track details; artist,
     * album, year and shoutcast are set to empty strings.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        /**
         * Holds a strong reference to the activity until the posted run finishes.
         */
        private final Audio111334 target;
        private final AudioItem item;
    
        @Override
        public final void run() {
            // The progress dialog is removed and the pending task cleared before the fields are
            // filled and the info dialog is shown with its scroll reset.
            this.target.removeDialog(DIALOG_PROGRESS);
            this.target.clearPendingTask();
            this.target.enableMediaButtons();
            this.target.trackInfoTitle = this.item.title;
            this.target.trackInfoArtist = "";
            this.target.trackInfoAlbum = "";
            this.target.trackInfoYear = "";
            this.target.trackInfoShoutcast = "";
            this.target.trackInfoDescription = this.item.description;
            this.target.resetTrackInfoScroll();
            this.target.showingTrackInfo = true;
            target.showDialog(DIALOG_TRACK_INFO);
        }
    
        ShowTrackInfoRunnable(Audio111334 target, AudioItem item) {
            this.target = target;
            this.item = item;
        }
    }

    /**
     * Used when the progress dialog is prepared with no pending track: it removes the progress
     * dialog and shows a long toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        private final Audio111334 target;
    
        @Override
        public final void run() {
            this.target.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(this.target, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    
        TrackInfoErrorRunnable(Audio111334 target) {
            this.target = target;
        }
    }
}
