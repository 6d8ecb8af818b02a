/*
 * Shows a playlist in a RecyclerView, sends playback commands to AudioService as startService
 * intents, and redraws itself from the local broadcasts that service sends back. onStart binds the
 * service and registers three local receivers. onStop undoes both and saves an expandable
 * playlist, which Audio111300_PlaylistManager loads or rebuilds and reports back by broadcast.
 * Setting a track as a sound passes through the WRITE_SETTINGS screen, a storage permission and
 * SetRingtoneService, with pendingRequest and pendingTrackIndex carrying the request across the
 * callbacks. Track details are fetched by background tasks behind managed dialog 3 and then shown
 * in dialog 2.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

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
 * Audio player screen. Lists the tracks of the playlist, controls playback
 * through {@link AudioService} and lets a track be set as ringtone,
 * notification sound or alarm sound, or be shared.
 */
public class Audio111300 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this screen. isParentReachable asks it, with the "material"
     * argument, whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Service instance taken from the binder in onServiceConnected. It is null until then and
     * again after onDestroy, so callers check it for null before use.
     */
    private AudioService playerService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack binds again
     * when it is false.
     */
    private boolean serviceBound;
    /**
     * On connect it shares the playlist with the service, runs any pending autoplay and redraws
     * the controls and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, so binding this connection to any other kind of
            // service would throw a ClassCastException here. The reference taken from it is
            // checked for null below before further use.
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled below, so it first draws with the playlist
            // this activity already holds. If the service is playing another playlist, the seek
            // bar is disabled and the status reads no_track.
            refreshPlayerUi();

            // Blink the elapsed time again if this playlist is paused.
            if (playerService != null) {
                // Paused playback of this playlist shows the elapsed time blinking, the same cue
                // AudioServiceReceiver gives on a Paused broadcast. Without this, a rebind after
                // onStop would show a steady time for a paused track.
                if (isPlayingThisPlaylist()
                        && playerService.getState()
                        == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                // An empty or missing service playlist is replaced by this one with autoplay off,
                // so binding alone does not ask the service to play. A service already holding a
                // different playlist keeps it untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 0;
                    playerService.setAutoPlay(false);
                } else {
                    // If the service holds the same playlist, use its instance.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.playerType = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack, read from the AutoPlayTrack intent extra, wins over
                // autoPlayPending. Both are consumed here, so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;  // Single use.
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0); // Play first track once service is connected.
                    autoPlayPending = false;
                }
            }

            // Icons come from the stored preference values, which take precedence over the
            // playlist's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. playerService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible. startBlinking and
     * stopBlinking drive it while playback of this playlist is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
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
     * Visibility the next blink applies. It is inverted after each run, so the label alternates.
     */
    private boolean blinkVisible;

    // Updates progress bar and counter when playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing once onStop has cleared seekBar. That also ends the once-a-second
            // chain, because the repost below is skipped.
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    // getPosition returns -1 when there is no position. The bar is then given -1
                    // and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Repeat every second while playing.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };
    /**
     * The playlist this screen shows. It is replaced when the manager reports a loaded or expanded
     * playlist, and swapped for the service's instance in onServiceConnected when both describe
     * the same playlist.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate asks AppInfo for the label resource. Share texts use it for the app
     * name when there is nothing else to share.
     */
    private int appLabelRes = -1;

    private static boolean showControls = true;
    /**
     * Last toolbar background colour reported by onToolbarSwatchReady. The music control bar is
     * painted with it.
     */
    private int toolbarColor;
    /**
     * Last text given to setStatusText. refreshPlayerUi and AudioServiceReceiver compare it with
     * the no_track string to decide whether to overwrite it. It survives recreation through the
     * bundle.
     */
    private String statusText;
    /**
     * Each local receiver is created and registered in onStart, then unregistered and set to null
     * in onStop. The null checks in onStart stop a second registration of the same receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection. The cache menu actions call it directly when it is non-null, and
     * otherwise fall back to AudioCacheService intents.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so its loop stops at the next isCancelled check.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved while dialog 2 shows and restored by a
     * posted scrollTo, and it is set to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts shown by dialog 2. fillTrackInfo or the tag listener sets them before
     * showDialog(2), and the bundle carries them so a recreated dialog shows the same values. A
     * null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched behind dialog 3. onPrepareDialog(3) reads it, and it
     * is cleared once a result is posted or the fetch is cancelled. It is saved as
     * GettingTrackInfo, so a fetch interrupted by recreation starts again.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, kept so that the progress dialog's cancel and onDestroy can stop
     * it with cancel(true).
     */
    MetadataTask metadataTask;
    /**
     * A stream uri for which onPrepareDialog skips the metadata fetch and shows the item without
     * metadata. It is volatile, so a write made on one thread is visible to reads on other
     * threads.
     */
    volatile String lastBadUrl;
    /**
     * Whether the resource arrays describe a playlist that must be expanded. It decides between
     * loading from the saved file and building from resources, whether the refresh action exists,
     * and whether onStop and onRestart save or reload.
     */
    private boolean playlistExpandable;
    /**
     * Requests that the first track play once both the playlist and the service are ready. It is
     * consumed by onServiceConnected or updatePlaylistView, whichever finds both first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry of the options menu. It is null before the menu is created or when refresh
     * is removed, and startRefreshProgress expands its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshProgress runs before the menu exists. onCreateOptionsMenu then starts
     * the progress, and the bundle keeps the flag across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open, and cleared by its OK button or by cancel. onCreate uses it to
     * load with no age limit, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private AudioCacheController cacheController;
    /**
     * These views are looked up lazily by their setters. onStop clears seekBar and trackTitleView,
     * and playTrack clears trackTitleView so the next refreshPlayerUi rewrites the status text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Type of the pending ringtone request (1 ringtone, 2 notification, 3 alarm).
    private int pendingRequest = -1;
    /**
     * Track position that goes with pendingRequest. It is -1 when no set-as-sound request is
     * waiting.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast instead
     * of creating another.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. applyControlColors replaces it from the theme or from the toolbar
     * swatch.
     */
    private int controlColor = -536870913;
    /**
     * Tint for shuffle and repeat when they are off. applyControlColors derives it from
     * controlColor.
     */
    private int inactiveControlColor = -536870913;
    /**
     * True from the bindService call in onStart or playTrack until onStop. It stops onStart from
     * binding twice, and it makes onStop unbind even before the connection has arrived.
     */
    private boolean bindingService = false;
    /**
     * ringtoneEnabled, notificationSoundEnabled, alarmSoundEnabled and shareTrackEnabled each gate
     * one context-menu entry and its handler. shareEnabled pins or removes the share action in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Created with the activity, so it posts onto the thread that constructed the activity.
     * Background fetch results are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track position from the AutoPlayTrack extra, or -1 for none. Whichever of onServiceConnected
     * and updatePlaylistView finds both the service and the playlist uses it and resets it, so it
     * plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Names the cache files as soon as the cache service connects. cacheController is dropped on
     * disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // As with the player connection, the binder must be a ServiceBinder or the cast
            // throws.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchFilename("audio_cache.dat");
            cacheService.mergeAndDelete("Audio111300_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Only the controller is dropped here. cacheService keeps its last value.
            cacheController = null;
        }
    };

    /**
     * Builds the share text for a track. With a title, details follow it in parentheses, comma
     * separated, in the order artist, album, year: title Song with artist X and album Y gives
     * "Song (X, Y)", and a shareable uri is appended after a space. With no title, the uri alone
     * is used. The result is always the listening_to string with that text inserted, even when the
     * text is empty.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        // No artist but an album: the album goes first, then the year after a
                        // comma.
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // hasShareableUri decides whether the uri is added. The title is non-empty on this
                // path.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // No title: fall back to the uri. A null or empty uri leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the set-as-sound flow, run once WRITE_SETTINGS is held. The request and track
     * are stored first because the answer arrives later, in onRequestPermissionsResult or the
     * dialog callbacks, which read them back. The request value doubles as the permission request
     * code, so the values 1 to 3 must stay in step with onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int request, int trackIndex) {
        this.pendingRequest = request;
        this.pendingTrackIndex = trackIndex;
        // Without WRITE_EXTERNAL_STORAGE the request is only stored here.
        // onRequestPermissionsResult finishes it later.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // After an earlier refusal, a confirm dialog explains the need first. OK asks the
                // system, using pendingRequest as the request code. Cancel, any other button or a
                // dismissal clears the pending fields, so nothing is left waiting.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio111300.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                                return;
                            default:
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // The permission is already held. Request 3 maps to ringtone type 4, as in
        // onRequestPermissionsResult, and an unknown request does nothing.
        switch (request) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared after the direct path, so a later permission callback does not find a stale
        // request.
        this.pendingRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, which
     * expands from resources when the load fails. onCreate passes 0 while track info is pending
     * and DAY_IN_MILLIS otherwise, and onRestart passes DAY_IN_MILLIS.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.action.LOAD",
                null, this, Audio111300_PlaylistManager.class);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                "Audio111300_playlist.json");
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. The metadata is compared with
     * StreamMetadata.empty() by reference, not with equals. Artist, album and year are set to
     * empty strings so onPrepareDialog hides them instead of showing values left from an earlier
     * track.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // For example, item title Radio and song title Tune give "Radio", two line separators,
            // then "Tune". An empty song title leaves the item title alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // An online value of 0 reads as offline; any other value reads as online.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once and posts all dialog work to handler, so the dialogs change
     * on the handler's thread whichever thread calls this. removeDialog(3) discards the progress
     * dialog so a later fetch builds a fresh one, and showDialog(2) then runs onPrepareDialog with
     * the fields fillTrackInfo has just set.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the button's current drawable and tints it with controlColor. SEQUENTIAL and
     * any other mode reset the drawable and tint it with the inactive colour. A missing button
     * makes this a no-op.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveControlColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, then stores it. The stored
     * name must stay a PlaylistMode constant, because getShuffleMode reads it back with valueOf,
     * which throws for an unknown name. commit writes the value before the toast appears.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        // The activity playlist is reshuffled every time SHUFFLE is applied, even if it was
        // already in shuffle mode.
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            // Without an activity playlist the service playlist is always shuffled. With one, it
            // is shuffled only when hasSameOrder(playlist) is false.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored in the shared audio preferences, so later getShuffleMode calls, including those
        // in the next onCreate and in the playlist receivers, return this value.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain drawable with the inactive tint. ONE_TRACK uses the repeat-one drawable
     * and ALL_TRACKS the plain drawable, both tinted with controlColor by the final
     * setColorFilter. A missing view makes this a no-op.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveControlColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode: the service first, then the playlist, the icon,
     * the stored preference and an optional toast. The options menu passes a null message, so only
     * the repeat button's cycle shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which. The cancel listener covers
     * back presses and outside touches, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playback is on and the service holds this playlist; otherwise play
     * is shown. For example, playing=true while the service plays another playlist still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is known, the name is non-empty, and a file exists at the
     * path cacheService.getPath builds.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * A null url returns false, so onPrepareDialog treats it like the last bad url and shows the
     * item without fetching metadata.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step of set-as-sound when the app cannot write system settings. OK opens the system's
     * MANAGE_WRITE_SETTINGS screen for this package with request code 50. onActivityResult checks
     * that same code, so the two must stay equal. Cancel or a dismissal clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        this.pendingRequest = request;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. The
     * service is left alone if it holds a playlist that neither matches the activity playlist nor
     * isSameAs the new one. Otherwise the current track is looked up again in the new playlist,
     * first by item and then by uri, and taken over when the index is valid. The playback state is
     * copied before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist current = playerService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                // When the service's playlist matches this screen's playlist, the index search is
                // skipped and only the state is carried over.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The stored index is trusted only if it points at the item the service is
                    // playing. Otherwise the item is searched in the new playlist, by item first
                    // and by uri second, and the index is -1 when neither search finds it.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), playerService.getCurrentItem())) {
                        AudioItem item = playerService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.playerType = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means: read the icon colour of the theme's toolbar_theme. If that theme
     * attribute is absent, controlColor keeps its previous value. Colours are ARGB ints, so opaque
     * white (0xFFFFFFFF) equals -1 and cannot be passed in as a real colour.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        // The inactive tint starts as the active one and is replaced only when a toolbar theme
        // exists.
        inactiveControlColor = this.controlColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveControlColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
        }
        // Play, pause, prev, next, the title and both time labels take the active tint. Shuffle
        // and repeat start inactive, and updateShuffleIcon and updateRepeatIcon tint them by mode
        // later.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.controlColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.controlColor);
        }
    }

    /**
     * The checks run in this order: external storage mounted, a playlist, a valid index, not a
     * live stream, and telephony for
     * type 1 only. Each failure ends in a toast. ringtoneType must be 1, 2 or 4, because the
     * failure messages call getRingtoneTypeName. The work goes to SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range index gives a null item, which ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony. Notification and alarm sounds can be
                    // set on a device without a phone.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type go to SetRingtoneService.
                    // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one track of this playlist. The playlist's current index is set even when
     * nothing can be played. Then the service gets the playlist and a PLAY intent carrying the
     * index. When the service is not yet bound, it is bound with that same intent and the controls
     * are redrawn in onServiceConnected; otherwise they are redrawn at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, so this must not run earlier. An adapter without an
        // item at the index stops the call after the index has been set.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX",
                    index);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi rewrite the status with the new
            // track's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindingService = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound. Any other value throws, so
     * request code 3 must be turned into type 4 before it reaches here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameRes = R.string.ringtone;
                    break;
                case 2:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * The text is recorded even when the title view is missing, so later comparisons and
     * onSaveInstanceState still see it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A bare playlist
     * with the path, the stored modes and the owner class is set as the manager's current playlist
     * before the EXPAND intent is sent. The refresh progress starts here and stops on a
     * PLAYLIST_EXPANDED broadcast or on an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio111300_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio111300/playlist_562981_495624_111300";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio111300_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio111300_track_files);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio111300_track_titles);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio111300_track_descriptions);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio111300_track_types);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                "Audio111300_playlist.json");
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, restores the list position saved by saveListState and runs any
     * pending autoplay. The first call creates the adapter, with this activity as its click and
     * context-menu listener; later calls only swap its playlist. Does nothing before onCreate has
     * set recyclerView.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio111300));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && playerService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist. &&
            // binds tighter than ||, so a pause on this same playlist is kept. autoPlayTrack is
            // reset even when nothing plays.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request nothing more happens, and autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file shared by the shuffle and repeat settings. The list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, or OFF when none is stored. valueOf throws if the stored name
     * is not a RepeatMode constant. The playlist, then the service, then OFF are used only when
     * preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (playerService != null) {
                return playerService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Works like getRepeatMode for the shuffle setting, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlaylistMode mode;
        if (preferences != null) {
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (playerService != null) {
                return playerService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row for updatePlaylistView. A value of -1, meaning no row is
     * fully visible, is saved as 0. The playlist's state and current track are stored with it.
     * Does nothing without a layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False without a service or a playlist, and false when the service holds a playlist that
     * isSameAs does not match.
     */
    private boolean isPlayingThisPlaylist() {
        return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android M on. Earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony, and a missing TelephonyManager counts as
     * telephony present. A false result hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view, or records the request in startProgressWhenReady
     * when the menu does not exist yet.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu not created yet; start once it is.
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Zeroes the bar and the elapsed-time label, fetching the bar first if onStop had cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the deferred start too, so a menu built later does not start the progress again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. The bar is looked up anew each time because onStop
     * clears it, and nothing happens at all when the layout has no seek bar. The controls are live
     * only while the service plays this playlist; otherwise they are reset to 0:00 and no_track,
     * blinking stops and the list is redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (playerService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    this.seekBar.setMax(playerService.getDuration());
                    // The status is overwritten only when the title view is not cached, no status
                    // exists, or it still reads no_track. A text set earlier by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(playerService.getNowPlayingText());
                    }
                    int position = playerService.getPosition();
                    String positionText;
                    // A value of -1 from getPosition or getDuration shows as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = playerService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progressUpdater chain while playing.
                    if (playerService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only within this playlist. The elapsed label
                        // follows the thumb in both cases.
                        if (fromUser && playerService != null) {
                            if (isPlayingThisPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(playerService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static holder, then sends SAVE for the same
     * file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.action.SAVE",
                null, this, Audio111300_PlaylistManager.class);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                "Audio111300_playlist.json");
        Audio111300_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing, including stopping the blinker, until the time label has been looked up.
     * Otherwise it stops the blink and leaves the label visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws both mode icons from the stored settings.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the track position;
     * onContextItemSelected decodes both. Groups used: 6 for track info, added only for a non-null
     * item; 1 for ringtone, added only with telephony; 2 for notification sound; 3 for alarm
     * sound; 4 for share.
     */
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
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio111300_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. resultCode is not used; the permission is checked
     * again instead. If it is now held, a pending request continues to the storage step; otherwise
     * the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequest, pendingTrackIndex);
                }
            } else {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands this playlist to the service and plays its current track, or track 0
                // without a playlist. Without a service the click does nothing.
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // With the service on this playlist, the service moves to the previous track.
                    // Otherwise only the playlist's own position moves and the list is redrawn;
                    // nothing plays.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL turns
                    // shuffle off.
                    if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                    // step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Handles the entries built by onCreateItemContextMenu and the cache and player entries of
     * groups 11 to 19. The item id is the track position. An item id of -1 and unknown groups go
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean positionReset = false;
                switch (groupId) {
                    // Set-as-sound needs WRITE_SETTINGS first. Without it the settings screen is
                    // opened, and the request resumes in onActivityResult.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // Shares the track text as plain text through a SEND intent. A missing
                    // playlist or item shows a toast and shares nothing.
                    case 4:
                        if (shareTrackEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String shareText = getShareText(selected);
                                    String text = shareText.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes))
                                            : shareText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            switch (groupId) {
                                // Downloads the track and plays it when the download is done. The
                                // play request travels as a PendingIntent carrying the position,
                                // playlist id, manager prefix and title, plus a second
                                // PendingIntent that reloads the playlist file. Each gets its own
                                // RequestCodes.next() code, since PendingIntents that differ only
                                // in extras would match an existing one. Live streams and
                                // uncacheable tracks are skipped.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                            int requestCode = RequestCodes.next();
                                            Playlist currentPlaylist = this.playlist;
                                            String title = selected.title;
                                            Intent playIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX",
                                                    itemId);
                                            playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
                                                    0);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio111300_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TITLE",
                                                        title);
                                            }
                                            Intent loadIntent = Audio111300_PlaylistManager.createLoadIntent(this,
                                                    "Audio111300_playlist.json");
                                            playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (autoplayIntent != null) {
                                                // A bound cache service takes the download directly.
                                                // Without it, the same request goes out as a
                                                // DOWNLOAD intent.
                                                if (cacheService != null) {
                                                    cacheService.enqueueDownload(selected.uri, false, true, autoplayIntent);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI",
                                                        selected.uri);
                                                downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY",
                                                        true);
                                                downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY_INTENT",
                                                        autoplayIntent);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    return true;
                                // Plain download with autoplay off, using the same fallback as
                                // above.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                            if (cacheService != null) {
                                                cacheService.download(selected.uri);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY",
                                                    false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    return true;
                                // Cancelling needs the bound cache service; without it nothing
                                // happens.
                                case 13:
                                    if (this.playlist != null && cacheService != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            cacheService.cancelDownload(selected.uri);
                                            return true;
                                        }
                                    }
                                    return true;
                                // Both play the track. The break reaches the shared return true
                                // below.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause here, and stop in group 17, act only when the service
                                // plays this playlist and the chosen track is its current one.
                                case 16:
                                    if (playerService != null && this.playlist != null
                                            && this.playlist.isSameAs(playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        playerService.playerType = 0;
                                        playerService.setAutoPlay(false);
                                        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                                        return true;
                                    }
                                    return true;
                                case 17:
                                    if (playerService != null && this.playlist != null
                                            && this.playlist.isSameAs(playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        playerService.playerType = 0;
                                        playerService.setAutoPlay(false);
                                        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                                        return true;
                                    }
                                    return true;
                                // Restarts a track from the beginning. For the current track,
                                // playback seeks to 0 and its stored progress is cleared. Any
                                // other track only has its stored progress cleared, which needs
                                // the cache service. The list redraws when something changed.
                                case 18:
                                    if (playerService != null && this.playlist != null) {
                                        if (this.playlist.isSameAs(playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                            playerService.playerType = 0;
                                            playerService.setAutoPlay(false);
                                            playerService.seekTo(0);
                                            if (cacheService != null) {
                                                cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                            }
                                            positionReset = true;
                                        } else if (cacheService != null) {
                                            cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                            positionReset = true;
                                        }
                                        if (positionReset) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    return true;
                                // Deletes the cached file directly, or through a DELETE intent
                                // when the cache service is not bound.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            if (cacheService != null) {
                                                cacheService.deleteCachedFile(selected.uri);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI",
                                                    selected.uri);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    return true;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Track info: the item is stored and progress dialog 3 is shown.
                // onPrepareDialog(3) then starts the fetch.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Builds the screen in this order: the control bar and its buttons, the list, saved state,
        // the autoplay extra, the playlist, then volume, ad, rotation and colours.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio111300_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated control bar keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler. Later code calls recyclerView without null
        // checks.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelRes(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // Track info was showing or being fetched when the activity was destroyed. In that
            // case the playlist load below uses a max age of 0 instead of a day.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // First start in this process. An expandable playlist is loaded from its saved file with a
        // one-day limit. A fixed playlist is built straight
        // from the resource arrays.
        if (!Audio111300_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio111300_track_types,
                    R.array.Audio111300_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio111300/playlist_562981_495624_111300";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this,
                        R.array.Audio111300_track_files,
                        R.array.Audio111300_track_titles,
                        R.array.Audio111300_track_descriptions,
                        R.array.Audio111300_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.playlistMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                updatePlaylistView();
            }
        } else {
            // A load is already running, for instance after recreation, and its broadcast will
            // deliver the playlist. Without a saved bundle, the expandable flag is recomputed from
            // the resources.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio111300_track_types,
                        R.array.Audio111300_track_files);
            }
            if (Audio111300_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colours are used until onToolbarSwatchReady supplies the toolbar's own.
        applyControlColors(-1);
    }

    /**
     * Managed dialogs: the system calls this once per id, and calls onPrepareDialog on every
     * showDialog until removeDialog discards the dialog. Id 2 is the track-info dialog, whose OK
     * and cancel clear showingTrackInfo. Id 3 is the indeterminate progress shown while fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress stops the fetch and discards the dialog, so
                            // the next request builds it anew. Without a running task only the
                            // dialog closes.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins share as an action or removes it, keeps refresh only when needRefreshAction is set, and
     * starts a refresh progress that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again when the delayed load fires.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The time blink repeats until stopped, and would hold this activity.
        blinker.stop();
        // cancel(true) may also interrupt the fetch thread.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        // Only the reference is dropped; unbinding happens in onStop.
        playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so updatePlaylistView
                // can scroll back to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries count as handled only with a playlist; otherwise they pass to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    // Prefers the service's now-playing text and current uri: now-playing Tune
                    // with a shareable uri u gives the listening_to text for Tune, a space, then
                    // u. Without a track in the service, the playlist's current item is used. An
                    // empty result falls back to listening_to with the app name.
                    if (playerService != null && playerService.hasTrack()) {
                        String nowPlaying = playerService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = playerService.getCurrentItem();
                        if (current != null && current.hasShareableUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes))
                            : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends STOP when a service is known. The entry counts as handled either way.
            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields, but only while showingTrackInfo is set. Each
        // section is shown with its heading and line when its text is non-empty, and hidden
        // otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows track_has_no_title.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll view is looked up only in this branch, so the saved position
                        // is restored only when a description is shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for trackInfoItem. Live streams get stream metadata unless
            // their uri is the last bad url, in which case the item is shown without metadata.
            // Other tracks have their tags read, from the app's assets for asset items and through
            // FileLoadTask otherwise. With no item, an error runnable is posted.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNotLastBadUrl(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataWorkHandler shoutcastListener = new MetadataWorkHandler() {
                            @Override
                            public void handleMetadata(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(new Audio111300StreamInfoListener(this, item));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;
                MetadataTask.TagListener tagListener = new MetadataTask.TagListener() {
                    @Override
                    public void onTagsRead(final String title, final String album, final String artist, final String year) {
                        metadataTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // A tag title wins over the item title. Album, artist and year
                                    // are taken as read, and the stream text is cleared.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio111300/playlist_562981_495624_111300";
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or
                        // empty folder opens the uri as it is. After a rotation the progress dialog
                        // is back before the playlist: its folder is named then.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd can throw an IOException, for example for a missing or compressed
                        // asset. The catch then shows the item's own info.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // A null metadata makes fillTrackInfo show only the item's
                                    // title and description.
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                FileLoadTask remoteTask = new FileLoadTask(tagListener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio111300TrackInfoErrorRunnable(this));
                Runnable removeOnly = (new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes before the
        // menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the pendingRequest values given to requestPermissions: 1 ringtone, 2
     * notification sound, 3 alarm. Code 3 becomes ringtone type 4 here because getRingtoneTypeName
     * accepts 4 for alarms and throws for 3. The pending fields are cleared whatever the outcome,
     * so a refused permission leaves no request behind.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the request is interrupted, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background with an expandable playlist: an EXPANDED status expands again,
        // SAVED reloads the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio111300_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Writes what onCreate restores. The scroll position is read only while dialog 2 shows;
        // otherwise no key is written and onCreate restores 0.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type, binds the player with a START intent and BIND_AUTO_CREATE so the
        // service is created if needed, and registers the local receivers. refreshPlayerUi runs at
        // once with whatever service reference is held, and onServiceConnected redraws again.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            IntentFilter filter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes onStart. An expandable playlist is saved unless a save is already running, and
        // unbinding happens whether or not the connection completed.
        if (playlistExpandable && !Audio111300_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || bindingService) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the control bar unchanged. The text colour goes to
        // applyControlColors, where -1 also means use the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies playlist manager results. LOADED and EXPANDED both install the manager's
            // current playlist with the stored modes, reconcile it with the service and redraw.
            // Only LOADED saves it again and restarts the pause blink, and only EXPANDED stops the
            // refresh progress. NOT_LOADED falls back to expanding from resources.
            String action = intent.getAction();
            boolean loaded = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService stays true only when a service exists and holds no playlist or the
                // same one, so the setPlaylist call below never meets a null playerService.
                if (Audio111300.this.playerService == null
                        || Audio111300.this.playerService.getPlaylist() != null
                        && !Audio111300.this.playerService.getPlaylist().isSameAs(Audio111300.this.playlist)) {
                    updateService = false;
                }
                // Modes are read before the playlist is replaced and then copied onto the new one,
                // so the stored settings carry over.
                Playlist.RepeatMode repeatMode = Audio111300.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio111300.this.getShuffleMode();
                Playlist loadedPlaylist = Audio111300_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio111300.this.playlist = loadedPlaylist;
                    Audio111300.this.playlist.repeatMode = repeatMode;
                    Audio111300.this.playlist.playlistMode = shuffleMode;
                    Audio111300.this.syncServicePlaylist(Audio111300.this.playlist);
                    Audio111300.this.updatePlaylistView();
                    Audio111300.this.updateModeIcons();
                    Audio111300.this.savePlaylist();
                    if (updateService) {
                        Audio111300.this.playerService.setPlaylist(Audio111300.this.playlist);
                        Audio111300.this.playerService.playerType = 0;
                    }
                    Audio111300.this.refreshPlayerUi();
                    if (Audio111300.this.playerService != null && Audio111300.this.isPlayingThisPlaylist()
                            && Audio111300.this.playerService.getState() == AudioService.PlaybackState.Paused) {
                        Audio111300.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio111300.this.expandPlaylist();
                return;
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio111300.this.playerService == null
                        || Audio111300.this.playerService.getPlaylist() != null
                        && !Audio111300.this.playerService.getPlaylist().isSameAs(Audio111300.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio111300.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio111300.this.getShuffleMode();
                Playlist expandedPlaylist = Audio111300_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio111300.this.playlist = expandedPlaylist;
                    Audio111300.this.playlist.repeatMode = repeatMode;
                    Audio111300.this.playlist.playlistMode = shuffleMode;
                    Audio111300.this.syncServicePlaylist(Audio111300.this.playlist);
                    Audio111300.this.updatePlaylistView();
                    Audio111300.this.updateModeIcons();
                    if (updateService) {
                        Audio111300.this.playerService.setPlaylist(Audio111300.this.playlist);
                        Audio111300.this.playerService.playerType = 0;
                    }
                }
                Audio111300.this.stopRefreshProgress();
                return;
            }
            // Only the ERROR action passes this test. Its status names the step that failed, and
            // only ERROR_EXPANDING has an effect here.
            if (!"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111300.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio111300.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Mirrors the service's broadcasts in the controls, but only while the service holds
            // this playlist.
            if (!Audio111300.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateName = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.STATE");
                intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
                        0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows pause, the new title and a zeroed bar. Stopped resets the
                    // bar and clears a real title to empty. Playing redraws everything. Paused
                    // shows play and blinks the time.
                    case Preparing:
                        if (Audio111300.this.playerService != null) {
                            Audio111300.this.setStatusText(Audio111300.this.playerService.getNowPlayingText());
                        }
                        Audio111300.this.updatePlayPauseButtons(true);
                        Audio111300.this.stopBlinking();
                        if (Audio111300.this.seekBar != null) {
                            Audio111300.this.seekBar.setProgress(0);
                        }
                        Audio111300.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio111300.this.resetProgress();
                        Audio111300.this.updatePlayPauseButtons(false);
                        Audio111300.this.stopBlinking();
                        if (Audio111300.this.statusText != null
                                && !Audio111300.this.statusText.equals(Audio111300.this.getString(R.string.no_track))) {
                            Audio111300.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        Audio111300.this.refreshPlayerUi();
                        Audio111300.this.updatePlayPauseButtons(true);
                        Audio111300.this.stopBlinking();
                        break;
                    case Paused:
                        Audio111300.this.updatePlayPauseButtons(false);
                        Audio111300.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = Audio111300.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (Audio111300.this.seekBar != null) {
                    int position = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.SEEK_POSITION",
                            0);
                    Audio111300.this.seekBar.setProgress(position);
                    Audio111300.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlaying = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped and a title is already shown is replaced by an empty string.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio111300.this.playerService != null
                            && Audio111300.this.playerService.getState() == AudioService.PlaybackState.Stopped
                            && Audio111300.this.statusText != null
                            && !Audio111300.this.statusText.equals(Audio111300.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio111300.this.getString(R.string.no_track);
                }
                Audio111300.this.setStatusText(nowPlaying);
                return;
            }
            // Only ERROR passes this test; its message, if any, becomes the status text.
            if (!"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED"
                    .equals(action)
                    && "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio111300.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every track in line with the cached files and the player.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads it first.
         */
        Audio111300 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageReadable = CachePrefs.isCachingEnabled();
                boolean storageWritable = CachePrefs.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    // When the service is not on this playlist, each track is compared with
                    // AudioItem.empty() instead of the playing item.
                    AudioItem currentItem = playingThisPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Example: a track marked downloaded whose cache file was
                                    // deleted gets setDownloaded(false) and sets changed.
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.download(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState playbackStatus;
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        playbackStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // state.
                                    if (!activity.playerService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.updateStatus(uri, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the list only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resets the fetch state the same way the track-info callbacks do.
     */
    void clearPendingTrackInfo() { metadataTask = null; trackInfoItem = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }
    void notifyDataSetChanged() { }
}
