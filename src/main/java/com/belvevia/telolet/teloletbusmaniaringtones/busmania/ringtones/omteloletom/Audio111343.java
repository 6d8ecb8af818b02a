/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and plays it through a bound AudioService. The playlist is either built at once
 * from resource arrays or loaded and expanded by Audio111343_PlaylistManager, which answers
 * through local broadcasts that PlaylistManagerReceiver turns into a new list and adapter.
 * AudioServiceReceiver copies the player's state, position and now-playing text into the seek bar,
 * time labels and title, but only while the service holds this activity's playlist. Row context
 * menus set a track as ringtone, notification or alarm after a write-settings step and a storage
 * permission step, share a track, or open a track info dialog filled by a background task. onStart
 * binds the service and registers all receivers, and onStop undoes both, so player broadcasts
 * reach this screen only between those two calls; shuffle and repeat choices live in shared
 * preferences and win over the modes stored in a loaded list.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio111343 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Assigned in onCreate and read afterwards by the receivers, the click handlers and playTrack
     * through getAdapter(), so those paths depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;

    /**
     * Read by savePosition for the first fully visible row and used by refreshList to scroll back
     * to the row stored under "listIndex".
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
     * dialog, onCreate restores it, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;

    /**
     * True while track info dialog 2 is open; set before showDialog(2) and cleared by its OK
     * button or by cancelling. After recreation it makes onCreate load the playlist with a max age
     * of 0 and lets onPrepareDialog refill the dialog.
     */
    boolean showingTrackInfo;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent screen can
     * be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    private static boolean enabled = true;

    /**
     * The app's label resource, -1 until it is resolved from AppInfo in onCreate. It is used for
     * the app name fallback in share texts.
     */
    int appLabelRes = -1;
    /**
     * Dropped to null when the cache service disconnects.
     */
    private AudioCacheController cacheSession;
    /**
     * Set when cacheConnection connects and used for direct cache calls; where it is null the
     * context menu actions start AudioCacheService with DOWNLOAD or DELETE intents instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Taken from the binder in serviceConnection; it is null before the first connection and again
     * after onDestroy, so callers test it or go through isPlayingThisPlaylist first.
     */
    private AudioService audioService;
    /**
     * The view fields are looked up lazily by their setters and updatePlayPauseButtons; onStop and
     * playTrack set titleView or seekBar back to null so the next use looks the view up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Whether the resource arrays need the playlist manager to expand them. It decides between
     * loading and building in onCreate, and whether onStop saves and onRestart reloads the list.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a retained instance for a configuration change and reset in
     * every onPause.
     */
    private boolean retainingConfig;
    /**
     * Keeps the refresh menu item in the options menu; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefresh;
    /**
     * When set and no autoPlayTrack is waiting, the first track is played once the service
     * connects or the list is refreshed; onCreate resets it so a new launch does not start
     * playback by itself.
     */
    private boolean refreshPending;
    /**
     * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu shows the
     * spinner when it finds this set, and both spinner methods clear it once handled.
     */
    private boolean progressWhenReady;
    /**
     * Last text put on the title view. It is saved across recreation, and comparing it with the
     * no_track string decides whether a stopped player blanks the title or leaves the placeholder.
     */
    private String statusText;
    private MenuItem refreshItem;
    private Toast toast = null;
    /**
     * Icon and text colour for active controls; applyToolbarColor replaces this start value, and
     * inactiveTint is derived from it there.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackPreference = PlayerType.STREAM;
    /**
     * serviceBound and serviceBinding together stop a second bind: onStart binds only when both
     * are false, and onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries and their handlers; shareIconEnabled decides
     * whether the share item is pinned to the toolbar or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Current phase of the paused-time blink, flipped on every tick of blinkTimer.
     */
    private boolean blinkVisible = false;

    // Toggles the current time view to make it blink
    private Blinker blinkTimer = new Blinker(new Runnable() {

        @Override
        public final void run() {

            // Skipped until setCurrentTimeText has looked up currentTimeView, so the blinker can
            // run without a time view.
            if (currentTimeView != null) {

                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after applying makes the next tick show the opposite state, so a
                // visible label goes invisible and then visible again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The track info fields are filled by showTrackInfo or TrackInfoCallback, read by
     * onPrepareDialog for dialog 2, and saved in onSaveInstanceState so an open dialog survives
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    /**
     * The item whose info is being fetched, set before showDialog(3) and cleared when the fetch
     * finishes or is cancelled. A non-null value after recreation counts as an open dialog in
     * onCreate, and onPrepareDialog starts the fetch again for it.
     */
    AudioItem pendingItem;
    /**
     * Live-stream URI for which stream metadata is not fetched; isDifferentFromLast compares
     * against it, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * The running metadata task, cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    MetadataTask pendingTask;
    String trackDescription;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Pending set-as request. requestCode 1, 2 and 3 select ringtone, notification and alarm.
     * requestIndex holds the playlist index of the chosen track. A value of -1 in either field
     * means nothing is pending. Both fields must survive a permission dialog or the write-settings
     * screen, and they are cleared once the request completes or is refused.
     */
    private int requestCode = -1;
    private int requestIndex = -1;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread where the dialogs can be changed.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /*
     * 0 = rotated 0 degrees
     * 1 = rotated 90 degrees counter-clockwise (landscape)
     * 2 = rotated 180 degrees counter-clockwise (portrait)
     * 3 = rotated 270 degrees counter-clockwise (landscape)
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 meaning none.
     * onServiceConnected or refreshList consumes it and resets it to -1, so the track starts only
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * The vibrant swatch colour, also used as the background of the music controls bar.
     */
    private int toolbarColor;

    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null while unregistered; onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio111343_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A vibrant colour of -1 leaves the controls bar colour unchanged. The dark colour always goes
     * to applyToolbarColor, where -1 means the tint comes from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkColor) {

        int color = vibrantColor;

        if (color != -1) {

            toolbarColor = color;

            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {

                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(darkColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Keeps the seek bar and current time moving during playback by re-posting itself every 1000
     * ms while the service reports playing; once playback stops it stops re-posting, and
     * refreshControls starts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {

                SeekBar audioSeekBar = seekBar;
                if (audioSeekBar != null) {

                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 in place of a formatted time.
                    if (position != -1) {

                        audioSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {

                        audioSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        // Posting on the seek bar puts the runnable on the view's message queue,
                        // so no handler of its own is needed.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @SuppressWarnings("WeakerAccess")
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(@SuppressWarnings("UnusedParameters") Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(@SuppressWarnings("UnusedParameters") Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. The actions it receives are the five
     * registered in onStart.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(@SuppressWarnings("UnusedParameters") Context context, Intent intent) {

            // Broadcasts about another playlist must not change these controls; this check is also
            // false before the service is bound or while no playlist is set.
            if (!isPlayingThisPlaylist()) {

                return;
            }

            String action = intent.getAction();

            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.STATE");
                intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the STATE extra is missing or names no PlaybackState,
                // so the sender must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    // Preparing a new track: the title comes from the service, the pause button
                    // shows, the blink stops, and the progress is reset to 0 so the previous
                    // track's position is not shown.
                    case Preparing:

                        if (audioService != null) {

                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        SeekBar audioSeekBar = seekBar;
                        if (audioSeekBar != null) {

                            audioSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshControls reads the new duration and position and restarts
                    // progressRunnable before the buttons are set.
                    case Playing:

                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused: the play button shows and the current time starts blinking until
                    // stopBlinking or a new state stops it.
                    case Paused:

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {

                            blinkTimer.start();
                        }
                        break;

                    // seekBar may be null after onStop, so it is looked up again here. The title
                    // is blanked only when it holds real text; a no_track placeholder is left in
                    // place.
                    case Stopped:

                        if (seekBar == null) {

                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }
                        break;

                    default:

                        break;
                }

                // Rows are redrawn on every state change so their state markers follow the player;
                // recyclerView must already be set by onCreate.
                RecyclerView audioList = recyclerView;
                RecyclerView.Adapter adapter = audioList.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED".equals(action)) {

                SeekBar audioSeekBar = seekBar;
                if (audioSeekBar != null) {

                    // The extra defaults to 0 when absent, and the same value feeds both the bar
                    // and the formatted time.
                    int position = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.SEEK_POSITION", 0);

                    audioSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text is blanked when the
                // player is stopped and the title already holds real text, the same rule as in the
                // Stopped case. For example, stopped with statusText "Horn" gives an empty title.
                if (title == null || title.length() == 0) {

                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {

                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR".equals(action)) {

                // A missing error message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.ERROR_MESSAGE");
                if (errorMessage != null) {

                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(@SuppressWarnings("UnusedParameters") Context context, Intent intent) {

            String action = intent.getAction();
            boolean isCurrentPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistMode shuffleMode;
            Playlist loadedPlaylist;

            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // isCurrentPlaylist is worked out before the playlist field is replaced, so it
                // compares the service's list with the old one. A service with no list at all
                // counts as playing this playlist.
                isCurrentPlaylist = false;
                AudioService audioService = Audio111343.this.audioService;
                if (audioService != null) {

                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                // The modes from preferences override whatever modes the loaded file held, so the
                // toolbar toggles stay authoritative.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio111343_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    loadedPlaylist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Hands the list over while keeping the service's current track when the lists
                    // are equivalent.
                    pushPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back with the preference modes applied.
                    savePlaylist();

                    // isCurrentPlaylist can only be true when audioService was non-null above, so
                    // this call has a service to use.
                    if (isCurrentPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }

                    refreshControls();
                    // Restarts the blink for a paused player, since refreshControls stops the
                    // blink when the controls are not bound to this playlist.
                    if (audioService != null && isPlayingThisPlaylist()) {

                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {

                            Blinker blinker = blinkTimer;
                            if (blinker != null) {

                                blinker.start();
                            }
                        }
                    }
                }
            }

            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved list, so the resource arrays are expanded instead; that answer
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as PLAYLIST_LOADED, but with no save here because expandPlaylist
                // asks the manager to save after expanding. The spinner is hidden even when no
                // list came back.
                isCurrentPlaylist = false;
                AudioService audioService = Audio111343.this.audioService;
                if (audioService != null) {

                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio111343_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    loadedPlaylist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    pushPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }
                }

                hideRefreshSpinner();
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Enum.valueOf throws on an unknown status name. Only ERROR_EXPANDING changes the
                // screen, by ending the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_EXPANDING:

                            hideRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Installs newPlaylist in the service while keeping the track the service was on. For example,
     * if the service list is on index 2 holding item X and X sits at index 4 in the new list, the
     * new list's current index becomes 4 before the hand-over.
     */
    private void pushPlaylistToService(Playlist newPlaylist) {

        AudioService audioService = this.audioService;
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.validate();

                // The test uses the activity's playlist field, which the receivers have already
                // set to newPlaylist. When it matches the service list, the index is left alone
                // and only playerState is copied.
                if (!servicePlaylist.matches(playlist)) {

                    // Only an equivalent playlist may take over the service's
                    // current track.

                    if (!servicePlaylist.isSameAs(newPlaylist)) {

                        return;
                    }

                    int n = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only while it points at the
                    // service's current item; otherwise the item is looked up in the new list,
                    // first as an item and then by URI.
                    if (n == -1 || !AudioItem.areSame(servicePlaylist.getItem(n), audioService.getCurrentItem())) {

                        // Look for the service's current item in the new playlist.

                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {

                            n = newPlaylist.indexOf(serviceItem);
                            if (n == -1) {

                                n = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {

                            // With no current item n stays -1, and only an index that isValidIndex
                            // accepts is applied, so the new list keeps its own index.
                            n = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(n)) {

                        newPlaylist.setCurrentIndex(n);
                    }
                }

                // Copied so that savePosition stores the service's real state with this list.
                newPlaylist.playerState = audioService.getState();
            }

            // This is also reached when the service had no list; the new list is then installed as
            // is. startTrack is reset on every hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startTrack = 0;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder passes a reference that can come back null, which is why the steps below
            // test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Brings the controls up to date before the playlist hand-over below, using whatever
            // list the service already had.
            refreshControls();
            if (audioService != null && isPlayingThisPlaylist()) {

                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {

                    Blinker blinker = blinkTimer;
                    if (blinker != null) {

                        blinker.start();
                    }
                }
            }

            // An empty service receives this list without starting playback. A service already
            // holding an equivalent list keeps its own instance, and the activity and adapter
            // adopt that instance so both share one current index and state.
            if (playlist != null && audioService != null) {

                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {

                    // The service has no playlist yet, so give it ours.

                    audioService.setPlaylist(playlist);
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                }
                else {

                    if (playlist.isSameAs(newPlaylist)) {

                        playlist = newPlaylist;
                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =  (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // A waiting autoPlayTrack wins over refreshPending, and both are cleared so the
                // start happens only once per launch.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {

                    // A refresh was pending before the service connected,
                    // so start the first track now.

                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Refreshed after the connection because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            serviceBound = false;
        }
    };

    /**
     * On connection, passes the cache service the shared file name audio_cache.dat and this
     * activity's own Audio111343_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFilename("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio111343_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Builds the share text for one item. Title "Horn" with artist "Bus" and year "2017" but no
     * album gives "Horn (Bus, 2017)", then " " plus the URI when it can be shared, all passed
     * through the listening_to format. The format is applied even when the label is empty.
     */
    private String describeTrack(AudioItem item) {

        String label = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one detail exists; the album comes first,
                // then the artist, then the year.
                if (haveAlbum || haveArtist || haveYear) {

                    label = title + " (";
                    if (haveAlbum) {

                        label += album;

                        if (haveArtist) {

                            label += ", " + artist;
                        }

                        if (haveYear) {

                            label += ", " + year;
                        }
                    }
                    else if (haveArtist) {

                        label += artist;
                        if (haveYear) {

                            label += ", " + year;
                        }
                    }
                    else /* if (haveYear) */ {

                        // Reached only when the year is the sole detail, since the enclosing test
                        // requires at least one of the three.
                        label += year;
                    }

                    label += ")";
                }
                else {

                    label = title;
                }

                // The URI is added only when the item reports it can be shared, separated from the
                // label by one space.
                if (item.hasShareableUri()) {

                    if (label.length() > 0) {

                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else {

                // Without a title the URI alone is the label; with neither, the label stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {

                    label = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * code picks the sound type (1 ringtone, 2 notification, 3 alarm) and index is a playlist
     * index. If WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once. Otherwise the
     * request continues in onRequestPermissionsResult, which reads requestIndex back.
     */
    private void setAsWithPermission(int code, int index) {

        // Stored before the check so the permission result, which carries only the code, can
        // recover the index.
        requestCode = code;
        requestIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // When the system suggests a rationale, the request is explained first. OK asks for
            // the permission with requestCode, while Cancel, any other button or dismissing the
            // dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        requestCode = -1;
                                        requestIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The set-as code doubles as the permission request code,
                                        // so onRequestPermissionsResult can pick the sound type
                                        // from it.
                                        ActivityCompat.requestPermissions(Audio111343.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEUTRAL:

                                    default:

                                        requestCode = -1;
                                        requestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                requestCode = -1;
                                requestIndex = -1;
                            }
                        }
                );
            }
            else {

                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        }
        else {

            // The permission is already granted, so the code is mapped straight to a
            // RingtoneManager type: 1 ringtone, 2 notification, 3 alarm. Any other code sets
            // nothing, and the pending fields are cleared either way.
            switch (code) {

                case 1:

                    setAsType(requestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:

                    setAsType(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:

                    setAsType(requestIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            requestCode = -1;
            requestIndex = -1;
        }
    }

    /**
     * Explains why changing system settings is needed and, on OK, opens the system write-settings
     * screen with request code 50. code and index stay stored while that screen is open so
     * onActivityResult can resume with setAsWithPermission; any other choice clears them.
     */
    private void requestWriteSettingsPermission(int code, int index) {

        requestCode = code;
        requestIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:

                                requestCode = -1;
                                requestIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: URI names this app, so the settings screen opens on
                                // this app's switch.
                                intent.setData(Uri.parse("package:com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom"));
                                startActivityForResult(intent, 50);
                                break;

                            default:

                                requestCode = -1;
                                requestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        requestCode = -1;
                        requestIndex = -1;
                    }
                }
        );
    }

    /**
     * Asks the playlist manager to load the saved JSON list, with the result arriving at
     * PlaylistManagerReceiver. Callers pass 86400000 (24 × 60 × 60 × 1000 ms, one day) or 0 as the
     * maximum age.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.action.LOAD", null, this, Audio111343_PlaylistManager.class);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", "Audio111343_playlist.json");
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Used for live streams: clears the pending fetch at once, then on the main thread removes
     * progress dialog 3 and opens info dialog 2. With metadata, title "Radio" and song "Song"
     * become "Radio", two line breaks and "Song".
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {

            mainHandler.post (

                new Runnable() {

                    @Override
                    public final void run() {

                        removeDialog(3);

                        // Compared by identity, so only the instance returned by
                        // StreamMetadata.empty() counts as no metadata, and an item with that
                        // marker gets its plain title and no stream section.
                        if (metadata != null && metadata != StreamMetadata.empty()) {

                            String lineSeparator = System.getProperty("line.separator");
                            String title = item.title;

                            if (metadata.getSongTitle().length() > 0) {

                                title += lineSeparator + lineSeparator + metadata.getSongTitle();
                            }

                            trackTitle = title;

                            // An online value of 0 chooses the offline text; any other value
                            // chooses online. Listener counts and bitrate follow, each on its own
                            // line.
                            int status = metadata.online;
                            String shoutcastText = getString(status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                            shoutcastText += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                    lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                    lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                    lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                            trackShoutcast = shoutcastText;
                        }
                        else {

                            trackTitle = item.title;
                            trackShoutcast = "";
                        }

                        // Streams carry no artist, album or year here, so those sections are
                        // blanked and onPrepareDialog hides them.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        isDifferentFromLast(item.uri);
                    }
                }
            );
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Exactly one of play and pause is shown: pause only while the player is playing and the
     * service holds this playlist, play otherwise. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        ImageButton button;

        button = playButton;
        if (button == null) {

            button = findViewById(R.id.play);
            playButton = button;
        }

        if (button != null) {

            button.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);
        }

        button = pauseButton;
        if (button == null) {

            button = findViewById(R.id.pause);
            pauseButton = button;
        }

        if (button != null) {

            button.setVisibility(playingThisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {

                // Play installs this list in the service and starts it from the list's current
                // index with player type 0. Without a bound service the click does nothing.
                AudioService audioService = this.audioService;
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startTrack = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startTrack = 0;
                    if (playlist != null) {

                        startTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX", startTrack);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = buildEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                    return;
                }
            }

            else if (id == R.id.pause) {

                AudioService audioService = this.audioService;
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }

            else if (id == R.id.stop) {

                AudioService audioService = this.audioService;
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }

            else if (id == R.id.prev) {

                // When the service plays this list, it moves to the previous track itself.
                // Otherwise only the list's current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null) {

                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (id == R.id.next) {

                // Same split as previous: the service advances when it owns this list, or else the
                // local index moves with a MANUAL reason.
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (id == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode turns shuffle off.
                Playlist.PlaylistMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {

                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                else {

                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            }
            else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // for each step.
                switch (repeatMode) {

                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * A tint of -1 takes the icon colour of the toolbar theme; when that theme attribute resolves
     * to 0, activeTint keeps its earlier value. Play, pause, previous, next, title and times get
     * the active tint, while shuffle and repeat get the inactive one until their update methods
     * recolour them.
     */
    private void applyToolbarColor(int tintColor) {

        int color = tintColor;

        if (color == -1) {

            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {

                Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
                activeTint = color = ThemeUtils.getIconColor(themedContext);
            }
        }
        else {

            activeTint = color;
        }

        // inactiveTint starts equal to activeTint and changes only when the toolbar theme
        // resolves.
        color = activeTint;
        inactiveTint = color;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {

            Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
            inactiveTint = ThemeUtils.getInactiveColor(themedContext, activeTint);
        }

        ImageView iconView = findViewById(R.id.play);
        if (iconView != null) {

            iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        iconView = findViewById(R.id.pause);
        if (iconView != null) {

            iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView audioTextView = findViewById(R.id.track_title);
        if (audioTextView != null) {

            audioTextView.setTextColor(activeTint);
        }

        audioTextView = findViewById(R.id.time_current);
        if (audioTextView != null) {

            audioTextView.setTextColor(activeTint);
        }

        iconView = findViewById(R.id.prev);
        if (iconView != null) {

            iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        iconView = findViewById(R.id.next);
        if (iconView != null) {

            iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        iconView = findViewById(R.id.indicator_shuffle);
        if (iconView != null) {

            iconView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        iconView = findViewById(R.id.indicator_repeat);
        if (iconView != null) {

            iconView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        audioTextView = findViewById(R.id.time_total);
        if (audioTextView != null) {

            audioTextView.setTextColor(activeTint);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio111343_activity_title);

        // The controls layout is inflated into the stub; with NO_ID the inflated root keeps the id
        // from its own layout instead of taking the stub's id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {

                stub.setVisibility(View.GONE);
            }
        }

        ImageButton button;

        button = playButton;
        if (button == null) {

            button = findViewById(R.id.play);
            playButton = button;
        }

        if (button != null) {

            button.setOnClickListener(this);
        }

        button = pauseButton;
        if (button == null) {

            button = findViewById(R.id.pause);
            pauseButton = button;
        }

        if (button != null) {

            button.setOnClickListener(this);
        }

        button = findViewById(R.id.prev);
        if (button != null) {

            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {

            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {

            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {

            button.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without a null check here and later, so audio_main must contain the
        // recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {

            appLabelRes = AppInfo.getLabelRes(this);
        }

        // True when dialog 2 was open or a fetch was pending before recreation; either case forces
        // a load with max age 0.
        boolean trackInfoDialogShowing = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoDialogShowing = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoDialogShowing = trackInfoDialogShowing || pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {

                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launch intent may name a track to play automatically.

        Intent intent = getIntent();
        if (intent != null) {

            // Defaults to -1, meaning no track is started automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // A load already running, for example across a rotation, is not started a second time; its
        // broadcast will deliver the list.
        if (!Audio111343_PlaylistManager.isLoading(this)) {

            // No playlist load is in progress, so load the playlist or
            // build it from the resource arrays.

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio111343_track_types, R.array.Audio111343_track_files);
            // An expandable list goes through the manager and keeps the refresh item. Otherwise
            // the list is built here from the four resource arrays with the preference modes, and
            // the adapter is filled at once.
            if (playlistExpandable) {

                needRefresh = true;
                // Example: a fresh launch passes 86400000, one day, while an open track info
                // dialog passes 0.
                loadPlaylist(showingTrackInfo || trackInfoDialogShowing ? 0L : 86400000L);
            }
            else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio111343/playlist_562981_495624_111343";
                builder = builder.fromResources(this, R.array.Audio111343_track_files, R.array.Audio111343_track_titles, R.array.Audio111343_track_descriptions, R.array.Audio111343_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }
        else {

            // After recreation the restored flags are kept; only a fresh start works out
            // expandability again.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio111343_track_types, R.array.Audio111343_track_files);
                needRefresh = playlistExpandable;
            }

            // Restores the spinner for an expansion still running, through progressWhenReady if
            // the menu does not exist yet.
            if (Audio111343_PlaylistManager.isExpanding(this)) {

                showRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {

            displayRotation = display.getRotation();
        }

        // -1 asks for the theme tint, since no palette colour is known yet.
        applyToolbarColor(-1);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending, so onCreate can tell whether the info dialog was in
        // progress.
        if (pendingItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the key is left out and onCreate reads its default of 0.
        if (showingTrackInfo) {

            if (trackInfoView != null) {

                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {

                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share icon enabled, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareIconEnabled) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        }
        else {

            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists and remembered in refreshItem for the
        // spinner, and a spinner requested earlier is shown now.
        if (needRefresh) {

            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {

                showRefreshSpinner();
            }
        }
        else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Stores the list scroll position and player state each time the screen leaves the
        // foreground.
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        // The time blink repeats until stopped, and would hold this activity.
        blinkTimer.stop();

        // Cancels a running metadata fetch with interruption and drops the service reference, so
        // later callbacks find nothing to act on.
        AsyncTask task = pendingTask;

        if (task != null) {

            task.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean retVal = true;

        switch (id) {

            // Saves the position, then rebuilds the list from the resources through the manager;
            // the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh:

                savePosition();
                expandPlaylist();

                String eventName = buildEventName();
                String eventLabel = getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:

                // Returning false after the change also lets the superclass handle the item; no
                // toast is shown because the message is null.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                retVal = false;
                break;

            case R.id.shuffle_mode_on:

                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                retVal = false;
                break;

            case R.id.repeat_mode_off:

                // Without a playlist the repeat choice is not applied and the item goes on to the
                // superclass.
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {

                    retVal = false;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {

                    retVal = false;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {

                    retVal = false;
                }
                break;

            case R.id.stop:

                AudioService audioService = this.audioService;
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            // Prefers the service's now-playing text, ignoring the no_track placeholder, plus the
            // current item's URI when it can be shared; with no service track it describes the
            // playlist's current item. For example, "Horn" with URI u becomes listening_to("Horn")
            // + " " + u.
            case R.id.share:

                audioService = this.audioService;
                String label;

                label = "";
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {

                        label = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {

                        if (label.length() > 0) {

                            label += " ";
                        }
                        label += audioItem.uri;
                    }
                }
                else {

                    if (playlist != null && playlist.getCurrentIndex() != -1) {

                        label = describeTrack(playlist.getCurrentItem());
                    }
                }

                // Falls back to the app's name inside listening_to, with appLabelRes resolved in
                // onCreate.
                if (label.length() == 0) {

                    // No track description, so use the fallback text.

                    label = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(shareIntent);
                break;

            default:

                retVal = false;
                break;
        }

        if (!retVal) {

            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem subItem;
        SubMenu subMenu;
        int id;

        // Checks the submenu entry that matches the shuffle mode in preferences.
        if ((subItem = menu.findItem(R.id.shuffle_mode)) != null && (subMenu = subItem.getSubMenu()) != null) {

            id = R.id.shuffle_mode_on;
            Playlist.PlaylistMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {

                id = R.id.shuffle_mode_off;
            }

            MenuItem shuffleItem = subMenu.findItem(id);
            if (shuffleItem != null) {

                shuffleItem.setChecked(true);
            }
        }

        if ((subItem = menu.findItem(R.id.repeat_mode)) != null && (subMenu = subItem.getSubMenu()) != null) {

            id = R.id.repeat_mode_off;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // OFF and any other mode leave repeat_mode_off checked.
            switch (repeatMode) {

                case ONE_TRACK:

                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:

                    id = R.id.repeat_mode_all;
                    break;
            }

            MenuItem repeatItem = subMenu.findItem(id);
            if (repeatItem != null) {

                repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog retVal = null;
        ProgressDialog progress;

        switch (id) {

            // Dialog 3 is an indeterminate progress dialog shown while track info loads; the fetch
            // itself starts in onPrepareDialog.
            case 3:

                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancelling stops the task and clears the pending state; removeDialog
                        // discards the cached dialog so the next showDialog(3) builds a fresh one.
                        if (pendingTask != null) {

                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                retVal = progress;
                break;

            case 2:

                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent and kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                // Both ways of closing the dialog clear the flag, so the dialog is
                                // not rebuilt after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        });

                AlertDialog alert = builder.create();
                retVal = alert;
                break;

            default:

                retVal = super.onCreateDialog(id);
                break;
        }

        return retVal;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) {

                    String fieldValue;

                    fieldValue = trackTitle;
                    // An empty or missing title shows the track_has_no_title text.
                    if (fieldValue == null || fieldValue.length() <= 0) {

                        fieldValue = getString(R.string.track_has_no_title);
                    }
                    view.setText(fieldValue);
                }

                View trackInfoHeader = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, rule and text together when its value
                // is empty, and shows all three otherwise; album, year, stream info and
                // description below follow the same pattern.
                if (trackArtist != null && trackArtist.length() > 0) {

                    if (trackInfoHeader != null) {

                        trackInfoHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {

                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {

                        view.setText(trackArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (trackInfoHeader != null) {

                        trackInfoHeader.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {

                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (view != null) {

                        view.setVisibility(View.GONE);
                    }
                }

                trackInfoHeader = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {

                    if (trackInfoHeader != null) {

                        trackInfoHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {

                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {

                        view.setText(trackAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (trackInfoHeader != null) {

                        trackInfoHeader.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {

                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (view != null) {

                        view.setVisibility(View.GONE);
                    }
                }

                trackInfoHeader = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {

                    if (trackInfoHeader != null) {

                        trackInfoHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {

                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {

                        view.setText(trackYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (trackInfoHeader != null) {

                        trackInfoHeader.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {

                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (view != null) {

                        view.setVisibility(View.GONE);
                    }
                }

                trackInfoHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {

                    if (trackInfoHeader != null) {

                        trackInfoHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {

                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {

                        view.setText(trackShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (trackInfoHeader != null) {

                        trackInfoHeader.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {

                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (view != null) {

                        view.setVisibility(View.GONE);
                    }
                }

                trackInfoHeader = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {

                    if (trackInfoHeader != null) {

                        trackInfoHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {

                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {

                        view.setText(trackDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            // Scrolling is posted so it runs after the text is laid out; an
                            // earlier scroll would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {

                    if (trackInfoHeader != null) {

                        trackInfoHeader.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {

                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (view != null) {

                        view.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == 3) {

            // Preparing dialog 3 is what starts the fetch, so showDialog(3) both shows the spinner
            // and launches the work, and recreation restarts the fetch for a restored pendingItem.
            AudioItem item = pendingItem;
            if (item != null) {

                // Live streams fetch stream metadata only when the URI differs from lastBadUrl.
                // For that URI the dialog goes straight to empty metadata.
                if (item.type.isLiveStream()) {

                    // Metadata is fetched only for a URI other than lastBadUrl; a null URI also
                    // goes straight to empty metadata.
                    if (isDifferentFromLast(item.uri)) {

                        pendingItem = item;
                        AudioItemListener listener = new AudioItemListener(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else {

                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {

                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    // Bundled assets are opened from the playlist folder, for example folder
                    // "Audio111343/playlist_562981_495624_111343" and uri "horn.mp3" give
                    // "Audio111343/playlist_562981_495624_111343/horn.mp3"; an empty folder uses
                    // the name alone.
                    if (item.isAsset()) {

                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTask = task;
                        try {

                            String assetName = item.uri;

                            // After a rotation the progress dialog is back before the playlist: its folder is named then.
                            String folder = playlist != null ? playlist.folder : "Audio111343/playlist_562981_495624_111343";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;

                            // openFd throws IOException when the asset can't be opened as a file
                            // descriptor; the fetch is then abandoned and ApplyTrackInfoRunnable
                            // is posted for the item.
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e) {

                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {

                                mainHandler.post(new ApplyTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {

                        // Items that are not assets are read from their URI by FileLoadTask.
                        FileLoadTask task = new FileLoadTask(callback);
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }

            else {

                // No pending item, as when the dialog is prepared with nothing to fetch, posts
                // ShowTrackInfoErrorRunnable.
                if (mainHandler != null) {

                    mainHandler.post(new ShowTrackInfoErrorRunnable(this));
                }
            }

        }
    }

    /**
     * A null URL gives false. A non-null URL gives true unless it equals lastBadUrl, so a null
     * lastBadUrl lets every non-null URL through.
     */
    private boolean isDifferentFromLast(String url) {

        if (url != null && !url.equals(lastBadUrl)) {

            return true;
        }

        return false;
    }

    /**
     * Lower-cases "Audio" and returns "audio_event".
     */
    private static String buildEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean retVal = true;
        int index = item.getItemId();

        // Item ids carry the playlist index and group ids carry the action, as set up in
        // onCreateItemContextMenu. An id of -1 goes to the superclass.
        if (index != -1) {

            switch (item.getGroupId()) {

                case 1:

                    // When system settings can already be written, the storage permission step
                    // follows; otherwise the write-settings screen comes first. Both steps store
                    // the code and index, so the chain resumes in onActivityResult or
                    // onRequestPermissionsResult.
                    if (ringtoneEnabled) {

                        if (canWriteSettings()) {

                            setAsWithPermission(1, index);
                        }
                        else {

                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:

                    if (notificationEnabled) {

                        if (canWriteSettings()) {

                            setAsWithPermission(2, index);
                        }
                        else {

                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:

                    if (alarmEnabled) {

                        if (canWriteSettings()) {

                            setAsWithPermission(3, index);
                        }
                        else {

                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:

                    Intent intent = null;

                    // Builds a text share for the selected row and returns true right after
                    // starting it; a missing playlist or item shows a toast instead.
                    if (shareEnabled) {

                        if (playlist != null) {

                            AudioItem selection = playlist.getItem(index);
                            if (selection != null) {

                                String message = describeTrack(selection);
                                if (message.length() == 0) {

                                    // No track description, so use the fallback text.

                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {

                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case 6:

                    // Track info
                    if (playlist != null) {

                        // Stores the row's item and opens progress dialog 3, whose preparation
                        // starts the fetch.
                        AudioItem selection = playlist.getItem(index);
                        if (selection != null) {

                            selection.type.isLiveStream();

                            pendingItem = selection;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:

                    // Download then play: a PLAY intent for AudioService carrying the index,
                    // playlist id, manager key prefix, title and a PendingIntent that reloads the
                    // playlist JSON is wrapped in a PendingIntent that the cache service receives
                    // with the download. Live streams are skipped.
                    if (playlist != null) {

                        AudioItem selection = playlist.getItem(index);
                        if (selection != null && selection.isCacheable()) {

                            boolean isShoutcast = selection.type.isLiveStream();
                            if (!isShoutcast) {

                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(), so two queued downloads do not reuse one
                                // PendingIntent.
                                int callbackId = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = selection.title;
                                Intent playIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {

                                    playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_MANAGER_PREFIX", Audio111343_PlaylistManager.getKeyPrefix());

                                if (title != null && !title.isEmpty()) {

                                    playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio111343_PlaylistManager.createLoadIntent(this, "Audio111343_playlist.json");
                                playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent cacheCallback = PendingIntent.getService(this, callbackId, playIntent, 0);
                                if (cacheCallback != null) {

                                    String uri = selection.uri;
                                    boolean permanent = false;
                                    boolean autoplay = true;
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent carries the same URI, autoplay flag and
                                    // callback.
                                    AudioCacheService audioCacheService = this.audioCacheService;

                                    if (audioCacheService != null) {

                                        audioCacheService.enqueueDownload(uri, permanent, autoplay, cacheCallback);
                                    }
                                    else {

                                        Intent downloadIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", selection.uri);
                                        downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY_INTENT", cacheCallback);
                                        startService(downloadIntent);
                                    }
                                }
                                else {

                                    // Without a PendingIntent nothing can start playback, so the
                                    // user gets a toast and the item counts as handled.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                String eventName = buildEventName();
                                String eventLabel = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:

                    // Plain download with autoplay off, for cacheable items that are not live
                    // streams.
                    if (playlist != null) {

                        AudioItem selection = playlist.getItem(index);
                        if (selection != null && selection.isCacheable()) {

                            boolean isShoutcast = selection.type.isLiveStream();
                            if (!isShoutcast) {

                                if (audioCacheService != null) {

                                    audioCacheService.download(selection.uri);
                                }
                                else {

                                    Intent downloadIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", selection.uri);
                                    downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13:

                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {

                        AudioItem selection = playlist.getItem(index);
                        if (selection != null) {

                            audioCacheService.cancelDownload(selection.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                {
                    // Groups 14 and 15 both play the row's track.
                    playTrack(index);

                    String eventName = buildEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                    break;
                }

                case 16:

                    // Pause and stop act only when the row is the current track of this list
                    // inside the service, so a choice on another row does nothing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:

                    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 18:

                    // Restart: the current track seeks to 0 and its stored cache progress is
                    // reset. Any other row only has its stored progress reset, and only when the
                    // cache service is bound; the rows are redrawn whenever something changed.
                    if (audioService != null && playlist != null) {

                        boolean doNotify = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                            audioService.startTrack = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {

                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                            }
                            doNotify = true;
                        }
                        else {

                            if (audioCacheService != null) {

                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                                doNotify = true;
                            }
                        }

                        if (doNotify) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {

                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                    break;

                case 19:

                    // Deletes the cached file through the bound service or, when it isn't bound,
                    // with a DELETE intent.
                    if (playlist != null) {

                        AudioItem selection = playlist.getItem(index);
                        if (selection != null) {

                            if (audioCacheService != null) {

                                audioCacheService.deleteFile(selection.uri);
                            }
                            else {

                                Intent deleteIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", selection.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:

                    retVal = super.onContextItemSelected(item);
                    break;
            }
        }
        else {

            // An item id of -1 carries no row index, so the superclass handles it.
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used for the write-settings screen. If writing is now allowed,
        // the stored request goes on to the storage permission step; otherwise it is dropped. The
        // superclass sees every result.
        if (requestCode == 50) {

            if (canWriteSettings()) {

                if (this.requestCode != -1 && this.requestIndex != -1) {

                    setAsWithPermission(this.requestCode, this.requestIndex);
                }
            }
            else {

                this.requestCode = -1;
                this.requestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {

        // code is the set-as code passed to requestPermissions. A grant sets the sound for
        // requestIndex, for example code 2 gives TYPE_NOTIFICATION. A denial or an empty result,
        // as after an interrupted request, sets nothing.
        switch (code) {

            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsType(requestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsType(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsType(requestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:

                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
        }

        // The pending request is cleared in every case, including codes handed to the superclass.
        requestCode = -1;
        requestIndex = -1;
    }

    @Override
    public final void onItemClick(int index) {

        // A negative index, such as a row no longer bound to a position, is ignored.
        if (index < 0) {

            return;
        }

        playTrack(index);

        String eventName = buildEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action handled in onContextItemSelected, and the item id carries
     * the row index. The track info entry appears only when the row has an item, and the ringtone
     * entry also needs hasTelephony().
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        // An index outside the list adds no entries.
        if (playlist != null && playlist.isValidIndex(index)) {

            int id;
            AudioItem item = playlist.getItem(index);

            if (item != null) {

                menu.setHeaderTitle(item.title);

                id = R.string.audio_context_menu_track_info;
                // The group id names the action and the item id carries the row index, matching
                // the switch in onContextItemSelected.
                menu.add(6, index, 0, id);
            }
            else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {

                id = R.string.audio_context_menu_ringtone;
                menu.add(1, index, 0, id);
            }
            if (notificationEnabled) {

                id = R.string.audio_context_menu_notification_sound;
                menu.add(2, index, 0, id);
            }
            if (alarmEnabled) {

                id = R.string.audio_context_menu_alarm_sound;
                menu.add(3, index, 0, id);
            }
            if (shareEnabled) {

                id = R.string.audio_context_menu_share;
                menu.add(4, index, 0, id);
            }
        }
    }

    /**
     * Stops the blink and leaves the time visible. It does nothing until currentTimeView has been
     * looked up, when the blinker's runnable has no view to change either.
     */
    private void stopBlinking() {

        Blinker blinker;
        TextView timeView;

        if ((blinker = blinkTimer) != null && (timeView = currentTimeView) != null) {

            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePosition() {

        if (layoutManager != null) {

            // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
            // refreshList scrolls to the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {

                position = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {

                SharedPreferences.Editor sharedEditor = sharedPrefs.edit();
                if (sharedEditor != null) {

                    String enumName;

                    sharedEditor.putInt("listIndex", position);
                    // Player state and current track are stored only when there is a playlist;
                    // commit writes the values before returning.
                    if (playlist != null) {

                        enumName = playlist.playerState.name();
                        sharedEditor.putString("playerState", enumName);
                        sharedEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    sharedEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Read on every start so a changed preference takes effect when the screen returns.
        playbackPreference = PodcastPreferences.getPlayerType(this);

        // Binds once per start; serviceBinding blocks a second bind while the first is still
        // connecting.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;
            Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, and the connection
            // callback fills audioService.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // All three receivers are registered with the local broadcast manager, so they get only
        // broadcasts sent inside this app.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {

                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {

                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {

                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the state of the service as it is now, or the idle controls if it is not yet
        // bound.
        refreshControls();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable list is saved on stop unless the manager is still saving or expanding it.
        if (playlistExpandable) {

            if (!Audio111343_PlaylistManager.isSavingOrExpanding(this)) {

                savePlaylist();
            }
        }

        if (cacheTask != null) {

            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while a bind is still connecting is allowed, since bindService was already
        // called.
        if (serviceBound || serviceBinding) {

            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {

            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {

            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {

            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the views are looked up again on the next start.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Hands the manager a template list carrying the path, modes and owner, then sends EXPAND with
     * the four resource arrays and SAVE_AFTER_EXPANDING set, and shows the spinner.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio111343_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio111343/playlist_562981_495624_111343";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template is set before the EXPAND intent goes out.
        Audio111343_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID", R.array.Audio111343_track_files);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio111343_track_titles);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio111343_track_descriptions);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio111343_track_types);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", "Audio111343_playlist.json");
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * With the menu item present the action view expands now; otherwise progressWhenReady lets
     * onCreateOptionsMenu show it later.
     */
    private void showRefreshSpinner() {

        MenuItem item;

        if ((item = refreshItem) != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(item);
            progressWhenReady = false;
        }
        else {

            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {

        MenuItem item;

        if ((item = refreshItem) != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }

        progressWhenReady = false;
    }

    private boolean canWriteSettings()
    {
        boolean retVal = true;

        // Before API 23 no runtime check is made and writing is assumed allowed; from then on
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            retVal = Settings.System.canWrite(this);
        }

        return retVal;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // For expandable lists the manager's last status decides: EXPANDED expands again, SAVED
        // loads with a one-day max age, and any other status leaves the list as it is.
        if (playlistExpandable) {

            AdHelper.refresh();
            PlaylistStatus status = Audio111343_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE, as on a
     * device with no phone radio, returns false.
     */
    private boolean hasTelephony() {

        boolean retVal = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {

            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * True only when the service is bound, a playlist exists and the service's list is the same
     * list.
     */
    private boolean isPlayingThisPlaylist() {

        AudioService audioService;
        Playlist playlist;

        if ((audioService = this.audioService) != null && (playlist = this.playlist) != null) {

            if (playlist.isSameAs(audioService.getPlaylist())) {

                return true;
            }
        }

        return false;
    }

    /**
     * Reconciles cache entries for every playlist item with local files and with the service's
     * playback state on a background thread, returning whether the index changed; onPostExecute
     * then redraws the rows unless cancelled. activity must be assigned before execute, as
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio111343 activity;

        @Override
        protected final Object doInBackground(Object[] dummy) {

            AudioItem item = null;
            boolean autoDelete = false;
            boolean autoStart = false;
            boolean cacheIndexChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // autoDelete holds CachePrefs.isCachingEnabled(); when it is false no file is
                // checked, so localFileFound stays false.
                autoDelete = CachePrefs.isCachingEnabled();
                autoStart = CachePrefs.isAutoDownloadEnabled();
                boolean localFileFound = false;

                if (activity.audioService != null) {

                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (isCurrentPlaylist) {

                        // The item the audio service is playing keeps its
                        // playback state below.

                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {

                        // The empty item matches nothing, so no row counts as the current item
                        // when the service plays another list.
                        currentItem = AudioItem.empty();
                    }

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {

                        item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasEntry(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry flagged downloaded keeps the flag only when autoDelete
                                // is on and its file exists. For example, autoDelete on and a
                                // missing file clears the flag.
                                if (cacheItem.downloaded) {

                                    // Temporary file

                                    localFileFound = false;
                                    if (autoDelete) {

                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                            String path = activity.audioCacheService.getPath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {

                                                localFileFound = true;
                                            }
                                        }
                                    }

                                    if (!autoDelete || !localFileFound) {

                                        cacheIndexChanged = true;
                                        activity.audioCacheService.setDownloaded(uri, false);
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Cached file

                                    localFileFound = false;
                                    if (autoDelete) {

                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                            String path = activity.audioCacheService.getPath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {

                                                localFileFound = true;
                                            }
                                        }
                                    }

                                    if (localFileFound) {

                                        cacheIndexChanged = true;
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {

                                        cacheIndexChanged = true;
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // The state is read from the item fetched at the start of the
                                // pass, so updates made just above are not seen here.
                                CacheItem.CacheState state = cacheItem.state;

                                if (autoStart && state == CacheItem.CacheState.QUEUED) {

                                    // Queued audio files start downloading when auto-download is
                                    // on; live streams are never queued here.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {

                                        // Auto-download is enabled and this is an audio file.

                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

                                    // This item is no longer the one being played.

                                    if (!isCurrentPlaylist || !isCurrentItem) {

                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheIndexChanged = true;
                                    }
                                }
                            }

                            // If the audio service is playing this list, set the cache
                            // state of the currently-playing item.

                            if (isCurrentPlaylist && isCurrentItem) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {

                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {

                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheIndexChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {

                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheIndexChanged = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without the audio service, only refresh the local file
                    // state of the cached items.

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {

                        item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {

                                    // Temporary file

                                    localFileFound = false;
                                    if (autoDelete) {

                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                            String path = activity.audioCacheService.getPath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {

                                                localFileFound = true;
                                            }
                                        }
                                    }

                                    if (localFileFound) {

                                        continue;
                                    }

                                    cacheIndexChanged = true;
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {

                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {

                                        continue;
                                    }

                                    localFileFound = false;
                                    if (autoDelete) {

                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                            String path = activity.audioCacheService.getPath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {

                                                localFileFound = true;
                                            }
                                        }
                                    }

                                    if (localFileFound) {

                                        cacheIndexChanged = true;
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {

                                        cacheIndexChanged = true;
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                }

                                // Every entry that reaches this point marks the index as changed,
                                // even when no update was made.
                                cacheIndexChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheIndexChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean)result;
            // A cancelled task skips the redraw, and the Boolean is unboxed for the test.
            if (!isCancelled() && changed) {

                if (activity.recyclerView != null) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Makes the manager's current list this activity's list, then asks it to write
     * Audio111343_playlist.json.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111343.PlaylistManager.action.SAVE", null, this, Audio111343_PlaylistManager.class);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", "Audio111343_playlist.json");
        Audio111343_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the list's current index and takes the item from the adapter at the same index; with an
     * item and a bound service it installs the list with autoplay off and sends PLAY with the
     * index. Clearing titleView makes the next refreshControls take the title from the service.
     */
    private void playTrack(final int index) {

        Playlist playlist = this.playlist;
        if (playlist != null) {

            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final PlaylistAdapter theAdapter = (PlaylistAdapter)adapter;
        AudioItem item = null;

        if (theAdapter != null) {

            item = theAdapter.getItem(index);
        }
        if (item != null) {

            AudioService audioService = this.audioService;
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startTrack = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX", index);
                startService(intent);

                titleView = null;

                if (!serviceBound) {

                    // Not bound yet, so bind to the service now
                    serviceBinding = true;
                    // Binding with the play intent brings the connection callback, which refreshes
                    // the controls once the service is there.
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {

                    // Already bound, so refresh the controls right away
                    refreshControls();
                }
            }
        }
    }

    /**
     * Looks up the seek bar again each time. When the service plays this list, the bar's maximum
     * becomes the duration and the position and total time are shown, with -1 shown as 0:00, and
     * progressRunnable starts while playing; otherwise everything goes to the idle no_track state
     * and the rows are redrawn.
     */
    private void refreshControls() {

        SeekBar audioSeekBar = seekBar = findViewById(R.id.seekbar);
        if (audioSeekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {

                audioSeekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    int newMax;
                    int newProg;
                    String timeText = null;

                    audioSeekBar.setMax(newMax = audioService.getDuration());

                    // The service's now-playing text replaces the title only when the title view
                    // is not cached or holds no real text, so an error message in the title stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    newProg = audioService.getPosition();
                    if (newProg != -1) {

                        audioSeekBar.setProgress(newProg);
                        timeText = TimeFormatter.format(newProg);
                    }
                    else {

                        audioSeekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    newMax = audioService.getDuration();
                    timeText = "0:00";
                    if (newMax != -1) {

                        timeText = TimeFormatter.format(newMax);
                    }

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {

                        audioSeekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {

                    audioSeekBar.setProgress(0);
                }

                // User drags seek the player only when the service holds this list; the time label
                // follows the thumb either way.
                audioSeekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {

                            if (isPlayingThisPlaylist()) {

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

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                audioSeekBar.setEnabled(false);
                audioSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String status) {

        // statusText is updated even when the view is missing, so onSaveInstanceState still keeps
        // the latest text.
        statusText = status;
        TextView view = titleView;
        if (view == null) {

            view = findViewById(R.id.track_title);
            titleView = view;
        }

        if (view != null) {

            view.setText(status);
        }
    }

    private void setCurrentTimeText(String time) {

        TextView view = currentTimeView;
        if (view == null) {

            view = findViewById(R.id.time_current);
            currentTimeView = view;
        }

        if (view != null) {

            view.setText(time);
        }
    }

    private void setTotalTimeText(String time) {

        TextView view = totalTimeView;
        if (view == null) {

            view = findViewById(R.id.time_total);
            totalTimeView = view;
        }

        if (view != null) {

            view.setText(time);
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, then scrolls to the saved first
     * row. A waiting autoPlayTrack or refreshPending starts playback only when the service is
     * stopped or paused on another list, and is cleared in all cases. For example, paused on
     * another list with autoPlayTrack 3 plays track 3.
     */
    private void refreshList() {

        if (recyclerView == null) {

            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {

            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio111343);
            recyclerView.setAdapter(adapter);
        }
        else {

            PlaylistAdapter theAdapter = (PlaylistAdapter)adapter;
            if (theAdapter != null) {

                theAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {

            int firstVisible = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {

                layoutManager.scrollToPosition(firstVisible);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {

                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {

                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as the default; Enum.valueOf throws for an unknown
     * stored name. The fallbacks to the playlist, the service and SEQUENTIAL apply only when no
     * preferences object is returned.
     */
    private Playlist.PlaylistMode getShuffleMode() {

        Playlist.PlaylistMode mode = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {

            mode = Playlist.PlaylistMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null) {

            if (playlist != null) {

                mode = playlist.playlistMode;
            }
            else if (audioService != null) {

                mode = audioService.getPlaylistMode();
            }
            else {

                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode) {

        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {

            // SHUFFLE only switches to the active tint and keeps the current image; every other
            // mode resets the shuffle drawable with the inactive tint.
            switch (mode) {

                case SHUFFLE:

                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:

                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, shuffling each for SHUFFLE, and
     * skips the service's shuffle when both lists already have the same order. The mode is then
     * stored, the icon updated and an optional toast shown.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {

        Playlist servicePlaylist;

        if (playlist != null) {

            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        AudioService audioService = this.audioService;
        servicePlaylist = null;
        if (audioService != null) {

            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {

            servicePlaylist.playlistMode = mode;

            // Shuffle the service's list too, unless it has the same
            // tracks as ours.

            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {

                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getPrefs();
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
     * Reuses one Toast, so quick toggles replace the text instead of queueing several toasts.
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
     * Reads "REPEAT_MODE" with OFF as the default, with the same fallback chain as getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {

            mode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {

            if (playlist != null) {

                mode = playlist.repeatMode;
            }
            else if (audioService != null) {

                mode = audioService.getRepeatMode();
            }
            else {

                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {

            // ONE_TRACK shows the repeat-one drawable in the active tint, ALL_TRACKS the repeat
            // drawable in the active tint, and OFF or anything else the repeat drawable in the
            // inactive tint.
            switch (mode) {

                case OFF:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode even when there is no playlist; the list, icon and stored
     * preference follow, then the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        AudioService audioService = this.audioService;

        if (audioService != null) {

            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {

            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getPrefs();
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
     * index is a playlist index and type is a RingtoneManager type. "mounted" is the value of
     * Environment.MEDIA_MOUNTED. Live streams, and ringtones on devices without a phone, are
     * refused with a toast. Otherwise SetRingtoneService does the work and reports back through
     * the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsType(int index, int type) {

        if ("mounted".equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem selection = null;
                if (playlist.isValidIndex(index)) {

                    selection = playlist.getItem(index);
                }

                if (selection != null) {

                    // Live streams are refused before the telephony check, whatever the sound
                    // type.
                    if (selection.type.isLiveStream()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

                        // Without telephony there is no ringtone to set

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {

                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.AUDIO_ITEM", selection);
                        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {

        int id;

        switch(type) {

            case RingtoneManager.TYPE_RINGTONE:

                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:

                id = R.string.alarm_sound;
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * A preferences file with a fixed name, separate from the per-activity preferences that
     * getPreferences gives savePosition and refreshList.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Small static helpers that TrackInfoCallback uses to clear the pending fetch and reset the
     * dialog scroll on its owner.
     */
    static void clearPendingFetch(Audio111343 activity) { activity.pendingTask = null; activity.pendingItem = null; }
    static void resetTrackInfoScroll(Audio111343 activity) { activity.trackInfoScrollY = 0; }
    static void prepareTrackInfoView(Audio111343 activity) { }

    /**
     * Passed to AssetMetadataTask and FileLoadTask; when the tags arrive it fills the owner's
     * track info fields and opens dialog 2.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        /**
         * The activity whose dialog fields are written, and the item the info belongs to.
         */
        final Audio111343 owner;
        final AudioItem item;

        TrackInfoCallback(Audio111343 activity, AudioItem item) {
            owner = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
            // year with empty strings instead of leaving the previous track's values.
            owner.removeDialog(3);
            Audio111343.clearPendingFetch(owner);
            // The title always comes from the playlist item, not from the tags.
            owner.trackTitle = item.title;
            if (trackInfo != null) {
                owner.trackArtist = trackInfo.artist;
                owner.trackAlbum = trackInfo.album;
                owner.trackYear = trackInfo.year;
            } else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
            }
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            Audio111343.resetTrackInfoScroll(owner);
            owner.showingTrackInfo = true;
            Audio111343.prepareTrackInfoView(owner);
            owner.showDialog(2);
        }
    }
}
