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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is the click listener for its own transport buttons and the item and context-menu
 * listener for the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Audio111290 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO is what starts the metadata
     * fetch, because that happens in onPrepareDialog. DIALOG_TRACK_INFO then shows the fields that
     * fillTrackInfo stored.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in onToolbarSwatchReady when the background colour is not -1, and applied to the
     * music_controls layout background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and other code compares it with the no_track string to decide whether a real
     * title is showing.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Nearly every
     * service call checks it first, because broadcasts, clicks and dialogs can arrive before the
     * connection exists.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound and cacheService are set only by the cacheConnection callbacks. While
     * cacheService is null, the download and delete context actions start AudioCacheService with
     * an intent instead.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and cleared in onStop, so a background pass never outlives the activity's visible
     * period.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when DIALOG_TRACK_INFO is first created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    // Data members to hold current playlist track info, so we can show
    // info dialogs and re-display them if the activity is recreated
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. When it is non-null, the progress dialog is up. It is
     * saved as a parcelable, and after recreation it makes onCreate treat track info as in
     * progress.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    MetadataTask currentTask;
    /**
     * Declared volatile; written by the stream metadata callback when metadata comes back null,
     * and read by isNewUrl. It is saved across recreation so a failing stream is not fetched
     * again.
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable holds for the track arrays. The playlist then comes from the
     * playlist manager, is saved in onStop and may be reloaded or expanded again in onRestart.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null until onCreateOptionsMenu runs, and stays null when the
     * refresh item is removed; the refresh animation expands and collapses its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was requested before refreshItem existed; onCreateOptionsMenu
     * starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. It is set when the playlist is
     * expandable and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The dialog's OK button and cancel clear it; it is
     * saved so onCreate knows info was showing.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance when
     * the two are isSameAs, and the manager receiver replaces it with the manager's current
     * playlist.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;
    /**
     * seekBar and trackTitleView are set to null in onStop and found again lazily. A null seekBar
     * also ends the progressUpdater loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    // For playback control
    private ImageButton playButton;
    /**
     * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons toggles
     * them.
     */
    private ImageButton pauseButton;
    /**
     * String resource of the app's label, the fallback in "listening to"; -1 means not yet fetched.
     */
    int appLabelRes = -1;
    /**
     * Used for ringtone setting
     */
    private int pendingRequestCode = -1;
    /**
     * Used for ringtone setting
     */
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick toggles of shuffle or repeat replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarTheme. The shuffle and repeat indicators use activeColor when a mode
     * is on and inactiveColor when it is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bindService call.
     * onStart binds only when both are false, and onStop unbinds when either is true, so each bind
     * is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which context
     * actions onContextItemSelected carries out; shareInToolbar pins or removes the share menu
     * item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInToolbar = true;
    /**
     * Flipped on every run of the blink runnable, so the current-time text alternates between
     * hidden and visible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; metadata callbacks use it to
     * change dialogs from wherever the task delivers its result.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * This is set from the Intent, if available
     */
    private int autoPlayTrack = -1;

    /**
     * On connection, the playlist is reconciled both ways. If the service already holds a
     * non-empty list that isSameAs ours, the activity adopts that instance; if the service holds
     * nothing, it gets ours. Then a pending auto-play is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() may return null, which is why
            // the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so isPlaylistPlaying reflects the lists as
            // they were when the connection came up.
            refreshPlayerState();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's instance lets index and state changes made by the
                    // service show up directly in the activity and its adapter.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startTrack = 0;
                        // Auto-play is switched off so that handing over or adopting a list does
                        // not by itself start playback.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service holds no list, or an empty one, so it is given the activity's
                    // list with track 0 and no auto-play.
                    audioService.setPlaylist(playlist);
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack comes from the launching intent and is consumed once; resetting it
                // to -1 stops a later reconnection from playing it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBinding is left unchanged here, so onStop still unbinds the connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is pointed at "audio_cache.dat" first, and then the activity-specific
            // "Audio111290_cache.dat" is passed to mergeAndDelete; the calls run in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchFilename("audio_cache.dat");
            cacheService.mergeAndDelete("Audio111290_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The controller is dropped together with the service it depends on.
            cacheController = null;
        }
    };

    // Toggles the current time text on and off while paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The view is found lazily by setCurrentTimeText, so the runnable does nothing until
            // it exists. Each run shows the text if timeBlinkOn is set, hides it otherwise, and
            // then flips the flag.
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time, then reposts itself every 1000 ms while the service
     * is playing. The loop ends once playback stops, the service is gone, or onStop sets seekBar
     * to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // getPosition returns -1 when there is no position; the time text then reads "0:00".
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            // Rescheduling only while playing means a paused or stopped track leaves no pending
            // callback behind.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Registered with the local broadcast manager between onStart and onStop for the set-ringtone
     * service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Receiver for playlist manager broadcasts: loaded, not loaded, saved, expanded and errors
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. For PLAYLIST_LOADED and PLAYLIST_EXPANDED it
         * takes the manager's current playlist, keeps the user's stored modes, hands the list to
         * the service and redraws. PLAYLIST_NOT_LOADED triggers an expansion, and ERROR with
         * ERROR_EXPANDING stops the refresh indicator.
         */
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            // startPlaying ends up false when the service is unbound, or when it holds a list that
            // is not isSameAs ours. Since && binds tighter than ||, a service with no list keeps
            // it true. A true value therefore also means audioService is non-null, which the later
            // setPlaylist call relies on.
            boolean startPlaying = true;
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    startPlaying = false;
                }
                // The modes are read before the playlist is replaced and then written onto the new
                // list, so the stored user choice wins over whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio111290_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // mergeIntoService runs before any direct setPlaylist, so the service's
                    // current track index is carried onto the new list first.
                    mergeIntoService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded branch saves here. The expand request already asks the
                    // manager to save once expanding is done.
                    savePlaylist();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports no loaded playlist, the list is built again from the
                // array resources by expansion.
                expandPlaylist();
                return;
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    startPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio111290_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    mergeIntoService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }
                }
                // Expansion was started with the refresh indicator running, so the indicator stops
                // here whether or not a playlist came back.
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action satisfies this condition; PLAYLIST_SAVED reaches no branch and
            // needs no action.
            if (!"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = broadcast.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must hold a PlaylistStatus name, because Enum.valueOf
                    // throws IllegalArgumentException for any other string.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache service broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
        }
    }

    /**
     * Receiver for audio service broadcasts, which are sent on major status changes
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            // Every broadcast is dropped unless the activity's playlist isSameAs the service's, so
            // events for another list never touch these controls.
            String action = broadcast.getAction();
            // Ignore if not for the playlist we're playing
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED"
                    .equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState; valueOf rejects
                // anything else.
                String state = broadcast.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.STATE");
                broadcast.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
                        0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // While preparing, the buttons already show pause, and the seek bar and time
                    // reset to zero for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Stopped: {
                        // The broadcast can arrive before refreshPlayerState has found the seek
                        // bar again after onStop, so it is looked up here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked when playback stops, while the no_track
                        // placeholder is left as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing: {
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;
                    default:
                        break;
                }
                // Rows are redrawn so each one reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as getDuration, which refreshPlayerState
                    // sets as the seek bar maximum.
                    int position = broadcast.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlaying = broadcast.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. Otherwise, if the service is stopped
                // and a real title is on screen, the new text is replaced by an empty string. For
                // example, with state Stopped and statusText "Horn", a NOW_PLAYING_TEXT of "Horn"
                // sets the title to "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED"
                    .equals(action)) {

            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR"
                    .equals(action)) {
                // The error message is shown in the title slot; a broadcast without a message
                // leaves the title unchanged.
                String message = broadcast.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the playlist position and its group id is the action, which
        // onContextItemSelected decodes.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires phone service; notification and alarm sounds do not.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio111290_activity_title);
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

    /**
     * Asks the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettings. If
        // writing is now allowed and a request is pending, it moves on to the storage permission
        // step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
        if (view == null) {
            return;
        }
        // Each transport action is sent to the service as a startService intent built from the
        // bound service's own action strings and class.
        switch (view.getId()) {
            case R.id.play: {
                if (audioService == null) {
                    return;
                }
                // Play always hands the activity's list to the service first, then asks for the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startTrack = 0;
                Intent requestIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                requestIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                requestIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
                        0);
                startService(requestIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.pause: {
                if (audioService == null) {
                    return;
                }
                Intent requestIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(requestIntent);
            }
            break;
            case R.id.stop: {
                if (audioService == null) {
                    return;
                }
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            break;
            case R.id.prev: {
                // When this list is not the one in the service, previous and next only move the
                // playlist's own index and redraw the rows; the service is not touched.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        // Playlist tracks its index even when not currently playing
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            case R.id.next: {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // Playlist tracks its index even when not currently playing
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
            case R.id.indicator_shuffle: {
                Playlist.PlaylistMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
            case R.id.indicator_repeat: {
                // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again, with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // The item id carries the playlist position (onCreateItemContextMenu passes it to menu.add), so
        // -1 means the item does not belong to a track. The group id selects the action: 1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 to 19 cache and playback
        // actions.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Each group that acts returns true. Groups whose preconditions fail reach the end of the
        // switch and return true as well, so the menu is consumed either way.
        AudioItem audioItem;
        boolean logEvent = false;
        switch (item.getGroupId()) {
            // This only records the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
            case 6: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;
            // Groups 1, 2 and 3 share one flow. Write-settings access is checked first, then
            // storage permission in setRingtoneWithPermission. The group number is reused as the
            // request code and later picks TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
            }
            break;
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
            }
            break;
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
            }
            break;
            // Shares one track as plain text built by buildTrackLabel, with the app name as a
            // fallback message.
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    String message;
                    // Context menu version: share one item
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            message = buildTrackLabel(shareItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appLabelRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
            }
            break;
            // Group 11 downloads the track and then plays it. A PendingIntent to PLAY this
            // position goes to the cache service, carrying the playlist id, the manager prefix,
            // the title and a pending LOAD intent for the playlist file.
            case 11: {
                // Download the item, then play it
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code is used each time. With flags 0,
                        // PendingIntent.getService returns an existing PendingIntent when the
                        // action, component and request code match, whatever the extras; reusing a
                        // code could therefore deliver an earlier track index.
                        int requestCode = RequestCodes.next();
                        Playlist plist = playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
                                0);
                        if (plist != null) {
                            playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_ID",
                                    plist.id);
                        }
                        playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio111290_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TITLE",
                                    itemTitle);
                        }
                        // The load intent lets the playing side rebuild the playlist from
                        // "Audio111290_playlist.json" when it fires later.
                        Intent loadIntent = Audio111290_PlaylistManager.createLoadIntent(this,
                                "Audio111290_playlist.json");
                        playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent that carries the
                            // same autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true,
                                        playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            // logEvent is set only in groups 11, 14 and 15, and only those run the
                            // analytics calls after the switch.
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
            break;
            // Group 12 is the same download without autoplay. It applies only to cacheable items
            // that are not live streams.
            case 12: {
                // Download only
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY",
                                false);
                        startService(downloadIntent);
                        return true;
                    }
                }
            }
            break;
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15: {
                playTrackAt(position);
                logEvent = true;
            }
            break;
            // Pause (16) and stop (17) act only when this list is the service's list and the row
            // is its current track; other rows are left alone.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
            }
            break;
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
            }
            break;
            // Group 18 restarts a track. For the service's current track it seeks to 0 and also
            // resets cached progress. For any other row it only resets cached progress, and that
            // needs the cache service.
            case 18: {
                // Restart the track from the beginning
                boolean needUpdate = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        needUpdate = true;
                    }
                    // Rows are redrawn only when something changed and an adapter exists.
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;
            // Group 19 deletes the cached file, through the bound service or with a DELETE intent.
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI",
                                audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
            }
            break;
            default: {
                return super.onContextItemSelected(item);
            }
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in this order: inflate the controls stub, wire the buttons, set up the
        // recycler, restore saved state, choose the playlist source, then set the volume stream,
        // the ad and the colours.
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio111290_activity_title);
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of
            // taking the stub's id.
            musicControls.setInflatedId(View.NO_ID);
            // The inflated controls must exist before the findViewById calls for the buttons
            // below.
            View rootView = musicControls.inflate();
            if (rootView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Set play button listener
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
        // Set prev button listener
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Set next button listener
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Set shuffle button listener
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Set repeat button listener
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout from setContentView must contain R.id.recycler, since it is used with no null
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appLabelRes starts at -1 and is fetched only once per instance.
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelRes(this);
        }
        boolean showingOrGettingInfo;
        if (savedInstanceState != null) {
            // showingOrGettingInfo is true when the info dialog was up or a fetch was running, and
            // then the saved playlist is requested with a maximum age of 0 instead of 86400000 ms
            // (24 × 60 × 60 × 1000).
            showingOrGettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrGettingInfo;
            // The bad-stream URI survives recreation, so a failing stream is not fetched again
            // after a rotation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                showingOrGettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title through setTrackTitle shows it and keeps statusText in step.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingOrGettingInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is taken from every launching intent and consumed by
            // onServiceConnected or refreshPlaylistView.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is not already busy, this instance starts loading or builds the list;
        // otherwise it waits for the broadcast from the request already in flight.
        if (!Audio111290_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio111290_track_types, R.array.Audio111290_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info is being shown
                loadPlaylist(!showingTrackInfo && !showingOrGettingInfo ? 86400000L : 0L);
            } else {
                // Create the playlist from the array resources in the project
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This same path is the folder used for asset lookups in onPrepareDialog when no
                // playlist exists yet.
                builder.path = "Audio111290/playlist_562981_495624_111290";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio111290_track_files, R.array.Audio111290_track_titles,
                        R.array.Audio111290_track_descriptions, R.array.Audio111290_track_types);
                // The built list takes the stored shuffle and repeat modes and records this class
                // as its owner.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // With a saved state the restored flags are kept, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio111290_track_types, R.array.Audio111290_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the indicator starts now, or is deferred until the menu
            // exists.
            if (Audio111290_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        ProgressDialog progress;
        // Managed dialogs are created once per id and kept, and onPrepareDialog runs before every
        // show. That is why content is filled there and not here.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The OK button and cancel both clear the flag, so saved state no
                                // longer marks the dialog as shown.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                result = builder.create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog. A later show then
                // creates and prepares it again, which starts a fresh fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            gettingTrackItem = null;
                            Audio111290.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progress;
            }
            break;
            default: {
                result = super.onCreateDialog(id);
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar, or removed when it is not wanted there.
        if (shareInToolbar) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured only while the refresh action is wanted, and a deferred start
        // request is honoured now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The time blink repeats until stopped, and would hold this activity.
        blinkController.stop();
        // A pending metadata task is cancelled so its callback cannot post dialog work for a
        // destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items and unknown ids leave handled false, so super.onOptionsItemSelected gets
        // those items too; repeat items do so only when there is no playlist.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            case R.id.goto_current_track: {
                // This shows the no_current_track toast and does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh: {
                // The list position and state are saved before expansion replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.share: {
                String sharingMessage = "";
                String trackTitle;
                String separator = "";
                // The message while a track is loaded is "listening to" plus the title (skipping
                // the no_track placeholder), then a space and the URI if it is shareable. With
                // title "Horn" and a shareable URI u, it is the listening_to text for "Horn", a
                // space, then u.
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        sharingMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem itemToShare = audioService.getCurrentItem();
                    if (itemToShare != null && itemToShare.hasShareableUri()) {
                        if (sharingMessage.length() > 0) {
                            separator = " ";
                        }
                        sharingMessage += separator + itemToShare.uri;
                    }
                } else {
                    // If we're not playing, use selected item instead
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // When nothing is loaded in the service, the playlist's current item is
                        // labelled instead.
                        sharingMessage = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                // If there is still no text, the app's name fills the "listening to" message.
                if (sharingMessage.length() == 0) {
                    sharingMessage = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharingMessage);
                startActivity(shareIntent);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            }
            break;
            default: {
                handled = false;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll position and playback state are written on every pause, so
        // refreshPlaylistView can scroll back to them.
        savePlaybackState();
        retainingInstance = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // DIALOG_TRACK_INFO fills each section from the stored fields, and
        // DIALOG_GETTING_TRACK_INFO starts the right metadata task for gettingTrackItem.
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist, album, year, the trackInfoShoutcast text and description each have a
                // heading, a rule line and a text view. All three are shown when the value is
                // non-empty and set to GONE otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView info = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                info = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                info = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                info = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                info = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);
                        // Only the description section restores the saved scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out;
                            // scrolling earlier would find no content to move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem track = gettingTrackItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadUrl skips the network fetch and
                        // shows the dialog with empty metadata. Only the most recent failing URI
                        // is remembered.
                        if (isNewUrl(track.uri)) {
                            gettingTrackItem = track;
                            MetadataWorkHandler callback = new MetadataWorkHandler() {
                                @Override
                                public final void handleMetadata(StreamMetadata metadata) {
                                    // Remember streams whose metadata could not be read
                                    if (metadata == null) {
                                        // When the stream metadata callback gets null, it records
                                        // the URI in lastBadUrl before showing whatever it has.
                                        lastBadUrl = track.uri;
                                    }
                                    showTrackInfo(track, metadata);
                                }
                            };
                            // The task is kept in currentTask so that cancel and onDestroy can
                            // stop it.
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            currentTask = task;
                            task.execute(new String[]{track.uri});
                        } else {
                            // A known bad stream skips the network and shows the item with empty
                            // metadata.
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                        break;
                    }
                    gettingTrackItem = track;
                    MetadataWorkHandler callback = new MetadataWorkHandler() {
                        @Override
                        public final void handleMetadata(StreamMetadata metadata) {
                            showTrackInfo(track, metadata);
                        }
                    };
                    // Items that are assets are read through AssetMetadataTask with an asset file
                    // descriptor; all other items go to FileLoadTask by URI.
                    if (track.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        currentTask = assetTask;
                        try {
                            String filename = track.uri;
                            // The asset path is folder plus "/" plus file name, or just the file
                            // name when the folder is null or empty. For example, folder "sounds"
                            // and uri "a.mp3" give "sounds/a.mp3".
                            // After a rotation the progress dialog is back before the playlist: its folder is named then.
                            String dir = playlist != null ? playlist.folder : "Audio111290/playlist_562981_495624_111290";
                            String path = dir != null && !"".equals(dir) ? dir + "/" + filename : filename;
                            // openFd throws an IOException when the path is missing, and also for
                            // assets stored compressed; both end in the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            gettingTrackItem = null;
                            // The fallback display is posted so that it runs after onPrepareDialog
                            // returns, not while the dialog is still being prepared.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(track, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    FileLoadTask fileTask = new FileLoadTask(callback);
                    currentTask = fileTask;
                    fileTask.execute(new String[]{track.uri});
                } else {
                    // With no item to fetch, for example after a recreation that lost it, the
                    // progress dialog is removed on the next loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry matching the stored shuffle mode is checked; any mode other than
        // SEQUENTIAL checks shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (mode != Playlist.PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        // Repeat entries follow the stored mode, and OFF or any unlisted value checks
        // repeat_mode_off.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                    default:
                        break;
                }
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the group numbers passed as permission request codes. When the first
        // result is granted, the pending track is set as ringtone, notification or alarm sound.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every result code, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, the manager's stored status decides the next step: EXPANDED
        // expands again, SAVED reloads with a one-day maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio111290_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item being fetched is stored only when there is one; its absence on restore means no
        // fetch was running.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing, because trackInfoView may
        // be stale otherwise.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // All info strings are saved, null included, so a recreated dialog shows the same content.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // The START intent with BIND_AUTO_CREATE creates the service if needed, and both flags
        // prevent a second bind while one is pending or active.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
                    0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so every registration has exactly one matching unregister.
        if (audioReceiver == null) {
            // Register a broadcast receiver, which the audio service will use
            // to send messages regarding status and errors
            IntentFilter audioFilter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver,
                        audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Register a broadcast receiver, which the set ringtone service
            // will use to send results
            IntentFilter ringtoneFilter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver,
                        ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // Register a broadcast receiver, which the playlist manager
            // uses to report playlist loaded, saved, expanded and errors
            IntentFilter playlistFilter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver,
                        playlistFilter);
            }
        }
        // Until the service connects, this shows the stopped state with the no_track title.
        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio111290_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens whether the bind completed or is still pending.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views makes the next onStart look them up again. A null seekBar also ends
        // the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        // The indicator is collapsed, and any deferred start is cancelled.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background alone; the foreground colour is
        // passed on, with -1 meaning theme colours.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called to check External Storage permission before setting ringtone
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Save request code and track index in case we need
        // to prompt user for permission, which will be async
        pendingRequestCode = requestCode;
        // The code and index are kept because the permission request and rationale dialog answer
        // asynchronously.
        pendingTrackIndex = trackIndex;
        // Get permission from user if not already available
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Do we need to show the user the rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog asks first; OK requests the permission with
                // pendingRequestCode, and Cancel, other buttons or dismissing clear the pending
                // values.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio111290.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    }
                                    break;
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The ringtone request code doubles as the permission request code, so
                // onRequestPermissionsResult can map 1, 2 or 3 back to a type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With permission already granted, the service starts at once, and codes other than 1
            // to 3 do nothing.
            switch (requestCode) {
                case 1: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
                    break;
            }
            // Clear pending request code and track index
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Requests the playlist manager to read the playlist of audio items
     *
     * @param maxAgeMilliseconds Maximum age desired, in milliseconds
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The receiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches handle the outcome of
        // this request.
        Intent startIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager.action.LOAD",
                null, this, Audio111290_PlaylistManager.class);
        startIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                "Audio111290_playlist.json");
        // maxAgeMilliseconds bounds the age of the saved file the manager may use; onCreate passes
        // 0 or 86400000.
        startIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(startIntent);
    }

    /**
     * Fills the track info fields from the item and its metadata
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // Real metadata is any non-null value other than the one returned by
        // StreamMetadata.empty(), compared by reference.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, the title becomes the item title, a blank line and the song. For
            // "Bus A" and song "Horn" that is "Bus A", line separator, line separator, "Horn".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // The trackInfoShoutcast text is five lines: online or offline, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcast = getString(metadata.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blank, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Closes the progress dialog and shows the track info dialog
     *
     * @param item     Audio item to display
     * @param metadata Metadata associated with the item
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The task fields are cleared at once, on whatever thread delivers the result; the dialog
        // work goes through the handler.
        currentTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio111290.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    // The scroll resets to the top for each newly shown item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio111290.this.showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle mode indicator
     *
     * @param mode Shuffle mode currently in use
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // SEQUENTIAL also resets the icon, while SHUFFLE only changes the tint; unknown modes
            // get the inactive tint and return early.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                }
                break;
                case SHUFFLE: {
                    color = activeColor;
                }
                break;
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves the shuffle mode, sets it on the playlist, and updates the shuffle button indicator
     *
     * @param mode    PlaylistMode (e.g. Sequential, Shuffle) to apply
     * @param message Message to display, or null, for no message
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        // The activity's list is reshuffled whenever SHUFFLE is chosen.
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            // The service's list is shuffled only when its order differs from the activity's. When
            // both hold the same instance, it is not shuffled twice.
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Save the current mode for later persistence
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // ONE_TRACK uses the repeat-one icon; OFF gets the inactive tint, and ONE_TRACK and
            // ALL_TRACKS the active one.
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                }
                break;
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                }
                break;
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                }
                break;
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves the repeat mode, sets it on the service and playlist, and updates the indicator
     *
     * @param mode    RepeatMode (e.g. OFF, Repeat) to apply
     * @param message Message to display, or null, for no message
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter, and the activity's playlist gets its field
        // set.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save the current mode for later persistence
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Gets shared preferences
     */
    private SharedPreferences getAudioPreferences() {
        // A named preferences file for the modes; list position and player state go to the
        // activity's own getPreferences file.
        return getSharedPreferences("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Gets the saved repeat mode, falling back to the playlist or service
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            // The default is OFF when nothing is stored, and valueOf rejects stored strings that
            // name no mode. The playlist and service fallbacks run only when prefs is null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Gets the saved shuffle mode, falling back to the playlist or service
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.PlaylistMode mode;
        if (prefs != null) {
            // The same scheme as getRepeatMode, with SEQUENTIAL as the default.
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Is the current playlist playing?
     */
    private boolean isPlaylistPlaying() {
        // True when the service holds this playlist, whether it is playing, paused or stopped; it
        // does not mean audio is playing.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands the playlist to the audio service, keeping the service's current track
     */
    private void mergeIntoService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Without a service list, the new list is handed over directly; with one, its track is
            // carried across first.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // Both receivers assign the field to newPlaylist just before calling, so this
                // compares the service list with the list being handed over. The index is carried
                // across only when the two do not match but are isSameAs. When they are not
                // isSameAs, the method returns and the service keeps its own list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is still the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // by item and then by URI. For example, if the current item's URI sits at
                    // index 3 of the new list, index 3 becomes current there.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not found (-1) leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports the service's real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startTrack = 0;
        }
    }

    /**
     * Saves list position and playback state in shared preferences
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with 0 when no row is fully visible;
            // refreshPlaylistView scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState and currentTrack are saved only with a playlist; listIndex
                        // is always saved.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Ringtones can't be set on devices without phone service
     */
    private boolean hasPhoneService() {
        // A device without a telephony manager counts as having phone service; only
        // PHONE_TYPE_NONE counts as none.
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Starts the service that sets ringtone, notification sound or alarm sound
     *
     * @param index Index of playlist item to use
     * @param type  RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void startSetRingtoneService(int index, int type) {
        // The checks run in this order: external storage mounted, a playlist, a valid index, not a
        // live stream, and phone service for the ringtone type. Each failure shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Formats the item into a "listening to" label for sharing
     *
     * @return Label.
     */
    private String buildTrackLabel(AudioItem track) {
        // Every result is wrapped in the listening_to string, even when the track is null and the
        // inner text is "".
        String message = "";
        String title;
        String artist;
        String album;
        String year;
        if (track != null) {
            // Title, then artist, album and year (whatever is available),
            // then the URI if the item is shareable
            title = track.title;
            // With a title, any artist, album and year go in parentheses. Title "Horn", artist "A"
            // and album "B" give "Horn (A, B)", and title "Horn" with album "B" only gives "Horn
            // (B)". A shareable URI is then appended after a space.
            if (title != null && title.length() > 0) {
                artist = track.artist;
                album = track.album;
                year = track.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                boolean haveInfo = (haveArtist || haveAlbum || haveYear);
                if (haveInfo) {
                    String info = title + " (";
                    if (haveArtist) {
                        info += artist;
                        if (haveAlbum) {
                            info += ", " + album;
                        }
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            info += album;
                            if (haveYear) {
                                info += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                info += year;
                            }
                        }
                    }
                    info += ")";
                    title = info;
                }
                message = title;
                // Append the item URI, if item is shareable
                if (track.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += track.uri;
                }
            } else {
                // No title; just use the URI
                String uri = track.uri;
                // Without a title, the URI alone is used, if there is one.
                if (uri != null && uri.length() > 0) {
                    message = track.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Is the URI different from the last one whose metadata could not be read?
     */
    private boolean isNewUrl(String url) {
        boolean result = true;
        // A null URI counts as not new, so it never triggers a fetch.
        if (url == null || url.equals(lastBadUrl)) {
            result = false;
        }
        return result;
    }

    /**
     * Asks the user for the Write Settings permission, which is required
     * in order to set a ringtone
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // The code and index are kept until onActivityResult sees request 50 return from the
        // settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // This opens the system screen where the user allows this package
                                // to modify system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Gets the localized name of a ringtone type
     *
     * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     * @return The localized equivalent, e.g. "alarm" or "ringtone"
     */
    private String getTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    /**
     * Can we write system settings, e.g. to set ringtone
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 (M), writing system settings was granted at install, so the check only
        // runs on M and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Applies the control colors; -1 takes the color from the toolbar theme
     */
    private void applyToolbarTheme(int color) {
        // With -1, the active colour comes from the toolbar theme's icon colour; if no theme
        // attribute is set, the previous activeColor stays.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = color;
        }
        // The inactive colour starts equal to the active one, and the theme derives a dimmer
        // variant from it when available.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);
        imageView = findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator apply the real mode later.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * Displays toast if there is a message to show
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text, and later calls only swap its text.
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
     * Starts the refresh progress indicator
     */
    private void startRefreshAnimation() {
        // If the menu is not already created, the animation is started
        // in onCreateOptionsMenu(); otherwise it is done here
        startProgressWhenReady = true;
        // startProgressWhenReady is saved as StartProgressWhenActionReady, so a start requested
        // before the menu exists survives recreation and is picked up in onCreateOptionsMenu.
        if (refreshItem != null) {
            // The expanded action view is the visible progress indicator, and the pending flag
            // clears once it starts.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Stops the refresh progress indicator
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag even without a menu item cancels a start that is waiting for
        // onCreateOptionsMenu.
        startProgressWhenReady = false;
    }

    /**
     * Asks user to confirm an action, for example requesting "manage write settings" permission
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by its which argument.
        builder.
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Updates play state and total time, if available, and control enablement
     */
    private void refreshPlayerState() {
        // The seek bar is looked up on every call, since onStop drops it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without the service, or when it holds another list, everything resets to zero with
            // the no_track title, and the blinking stops.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is showing or the
                    // placeholder is, so text set by broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    // A duration of -1 shows "0:00".
                    int duration = audioService.getDuration();
                    String durationText;
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);
                    // Start updating, in case not already doing that
                    if (audioService.isPlaying()) {
                        // Each call while playing posts another progress update.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only user drags seek, and only while this list is still the service's
                        // list; the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // This sets the buttons from the actual playing state once the controls are set
                // up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Sets the total time text
     */
    private void setTotalTimeText(String totalTimeText) {
        // The view is found on first use and reused afterwards.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Sets the current time text
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Updates the track title status text
     */
    private void setTrackTitle(String text) {
        // statusText is recorded before the view is found, so it is saved even when no view
        // exists.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts playing the track at the given playlist index
     */
    private void playTrackAt(int index) {
        // The index is set on the playlist even when nothing can be played, so the selection still
        // moves.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service is bound.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrack = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX",
                    index);
            startService(intent);
            // Clearing the view forces the next refreshPlayerState to take the title from the
            // service.
            trackTitleView = null;
            // When not bound, the service is bound with the play intent, and onServiceConnected
            // refreshes the controls later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerState();
        }
    }

    /**
     * Requests playlist creation/refresh and shows the refresh progress indicator
     */
    private void expandPlaylist() {
        // The manager receives an empty list with the stored modes as its current playlist, plus
        // the four array resource ids and the file name; the receiver's PLAYLIST_EXPANDED branch
        // picks up the result.
        Intent expandIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio111290_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio111290/playlist_562981_495624_111290";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio111290_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio111290_track_files);
        expandIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio111290_track_titles);
        expandIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio111290_track_descriptions);
        expandIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio111290_track_types);
        expandIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                "Audio111290_playlist.json");
        // The manager saves after expanding, which is why the expanded branch of the receiver does
        // not save.
        expandIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Refreshes the playlist view and scroll position, and starts any pending auto-play
     */
    private void refreshPlaylistView() {
        // The adapter is created once and later only given the new list.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio111290));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // The list scrolls back to the row stored by savePlaybackState, or 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null) {
            // A requested auto-play index is consumed here even when the service state blocks
            // playing it.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay runs only when the service reports stopped, or when it is paused on a
                // different list.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh, the method stops here and leaves refreshPending
                // unchanged.
                if (!refreshPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Requests the playlist manager to save the playlist of audio items
     */
    private void savePlaylist() {
        // The manager saves whatever playlist is set on it, so the static is set before the
        // service starts.
        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111290.PlaylistManager.action.SAVE",
                null, this, Audio111290_PlaylistManager.class);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                "Audio111290_playlist.json");
        // The manager saves the playlist set on the class
        Audio111290_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows either the play or the pause button
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show pause button if the current playlist
        // is in the service
        playing = (playing && isPlaylistPlaying());
        // The buttons are found lazily, because the controls come from an inflated stub.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts blinking the current time text
     */
    private void startBlinking() {
        // Starts the repeating toggle of the current-time text.
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops blinking the current time text and leaves it visible
     */
    private void stopBlinking() {
        // Stopping leaves the text visible, so a stop in mid-blink never leaves the time hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does the cached file for the given name exist?
     */
    private boolean cachedFileExists(String filename) {
        // This needs the bound cache service to resolve the path and is false for a null or empty
        // name.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getPath(filename)).exists();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Async task to update status values in the persisted cache,
     * such as the downloaded flag and playing status
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the activity's playlist, services and preferences from this field while
         * running in the background.
         */
        Audio111290 activity;

        /**
         * Brings each cache entry in line with file existence and playback state, and returns
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Caching and auto-download are read once, before the loop.
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSameAsActivity = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the lists differ, every row is compared with an empty placeholder item
                    // instead of the playing one.
                    AudioItem playingItem = isSameAsActivity
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isActiveItem = item.isSameAs(playingItem);
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem info = activity.cacheService.getItem(uri);
                            // A downloaded flag is cleared when caching is off or the file is
                            // gone.
                            if (info.downloaded) {
                                if (!(cachingEnabled && activity.cachedFileExists(info.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    dirty = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag gets the flag if the file
                                // exists, or is reset to NONE otherwise.
                                if (cachingEnabled && activity.cachedFileExists(info.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            CacheItem.CacheState state = info.state;
                            // Queued entries start downloading when auto-download is on. Entries
                            // marked PLAYING or STREAMING that are not the active item become
                            // STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isSameAsActivity || !isActiveItem)) {
                                activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                        // The active item takes STREAMING, PLAYING or PAUSED from the service; in
                        // any other state it is left unchanged.
                        if (isSameAsActivity && isActiveItem) {
                            CacheItem.CacheState desiredState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    desiredState = CacheItem.CacheState.STREAMING;
                                } else {
                                    desiredState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                desiredState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.updateStatus(uri, desiredState);
                            dirty = true;
                        }
                    }
                } else {
                    // Without the service, only the downloaded flags are reconciled, by the same
                    // file checks.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem info = activity.cacheService.getItem(uri);
                            if (info.downloaded) {
                                if (cachingEnabled && activity.cachedFileExists(info.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.cachedFileExists(info.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            dirty = true;
                        }
                    }
                }
            }
            // dirty tells onPostExecute whether the rows need redrawing.
            return Boolean.valueOf(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object dirty) {
            // A cancelled task never redraws, and the adapter refreshes only when something
            // changed.
            if (!isCancelled() && (Boolean) dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
