/*
 * Plays a list of audio tracks, described by resource arrays, through a bound AudioService, and
 * shows them in a RecyclerView with play, pause, seek, next, previous, shuffle and repeat
 * controls. onStart binds the service and registers local receivers for player, ringtone and
 * playlist-manager broadcasts. onStop saves an expandable playlist, unbinds, and unregisters the
 * receivers. When the service connects, its playlist is reconciled with this screen's and a queued
 * auto-play track starts; an expandable playlist is loaded or expanded by intents to
 * Audio111296_PlaylistManager, which returns the result through a static current playlist plus a
 * broadcast that swaps it in, syncs it into the service and redraws the list. Per-track
 * context-menu actions are routed by group id, and setting a ringtone, notification or alarm sound
 * walks through the write-settings and storage permission steps, carried between callbacks in
 * pendingAction and pendingIndex.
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
 * Implements the click, item-click and context-menu listener interfaces itself, so the control
 * buttons and the playlist adapter all call back into this activity.
 */
public class Audio111296 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * These four flags gate the sound and share entries: onCreateItemContextMenu adds an entry
     * only when its flag is true, and onContextItemSelected checks the same flag again before
     * acting. Nothing in this class assigns them after construction.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false,
     * the item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters it and sets it back to null. ringtoneReceiver and playlistReceiver
     * follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set as soon as bindService is called, before onServiceConnected arrives, so a second onStart
     * does not bind twice and onStop still unbinds a connection that has not completed yet. onStop
     * clears it along with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * The item whose track info is being fetched. Context-menu group 6 sets it before opening
     * dialog 3, onPrepareDialog reads it to start the fetch, showTrackInfo and a cancelled
     * progress dialog clear it, and onSaveInstanceState stores it so a fetch in progress survives
     * recreation.
     */
    AudioItem pendingItem;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Whether the refresh action stays in the options menu. onCreate sets it for an expandable
     * playlist, and it is saved and restored as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True when the track resources describe a playlist that goes through the playlist manager
     * instead of being built directly. It decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0, unless an auto-play
     * track is queued; it is cleared once acted on. onCreate starts it at false.
     */
    private boolean needsReload;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, present only after onCreateOptionsMenu and only when needRefresh is
     * set. refreshProgress records a request to show progress that came before the item existed,
     * so onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshItem;
    private boolean refreshProgress;
    /**
     * The playlist shown in the list. After the service connects, it may be replaced by the
     * service's own instance, so both sides then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * The running background fetch for the track info dialog, kept so that cancelling dialog 3 or
     * destroying the activity can cancel it; null when no fetch is running.
     */
    MetadataTask metadataTask;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into trackInfoView, and they are saved and restored with the instance state, so an open
     * dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Set by cacheConnection. While it is null, the cache actions in onContextItemSelected fall
     * back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * -1 means the app label resource has not been looked up yet; onCreate resolves it once. It
     * feeds the fallback share text.
     */
    int appLabelRes = -1;
    /**
     * Looked up lazily with findViewById and cached; updatePlayPauseButtons shows exactly one of
     * the two.
     */
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    /**
     * pendingAction holds 1, 2 or 3 for ringtone, notification or alarm, and -1 when nothing is
     * pending; pendingIndex is the playlist position it applies to. The action number is also used
     * as the permission request code, which lets onRequestPermissionsResult map the answer back to
     * the right sound type.
     */
    private int pendingAction = -1;
    private int pendingIndex = -1;
    /**
     * Cached view lookups, filled lazily by setCurrentTime, setTotalTime and setTrackTitle;
     * playTrack and onStop null titleView so it is looked up again.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private int toolbarColor;
    /**
     * Cancelled and dropped in onStop, so no cache reconciliation keeps running after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and then reused with new text for each message, rather
     * than making a new Toast per message.
     */
    private Toast toast = null;
    /**
     * Starting colors until applyTheme replaces them: tintColor paints the playback controls and
     * time texts, and activeColor paints the shuffle and repeat indicators while those modes are
     * off.
     */
    private int tintColor = -536870913;
    private int activeColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. Comparing it
     * with the no_track string tells whether a real title is shown; it is saved as StatusText.
     */
    private String statusText;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Connection for AudioService. On connect it refreshes the playback views, then reconciles the
     * service's playlist with this screen's and starts any queued track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the result is checked for null before
            // it is used below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the views first reflect whatever
            // the service already holds.
            refreshPlaybackUi();

            // A paused track from this playlist restarts the blinking time display that marks the
            // pause.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases. A service without tracks takes this playlist. A service already holding
            // the same playlist keeps its instance, which this screen and its adapter adopt, so
            // both share one current index and order. A service holding a different playlist is
            // left alone. In the first two cases, the service is set to player type 0 with
            // auto-play off.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track named by the launching intent wins over needsReload, and both are
                // cleared so the play happens once. Example: AutoPlayTrack 2 plays index 2 and
                // leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsReload = false;
                }
                else if (needsReload) {
                    playTrack(0);
                    needsReload = false;
                }
            }

            // The indicators are redrawn from the saved preferences whether or not a playlist was
            // present.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Current phase of the time blink; the blinker runnable flips it on each run.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so Runnables posted to it, as showTrackInfo
     * does, run on that thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra, or -1 when no track should start;
     * onServiceConnected or refreshList consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Stream URL compared by isNotLastBadUrl: a live stream with this URL opens the track info
     * dialog without a new metadata query. It is volatile, so a write on one thread is seen by a
     * read on another, and it is saved and restored across recreation.
     */
    volatile String lastBadUrl;
    /**
     * Connection for AudioCacheService; while connected, cache actions call the service directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The file name is switched before the merge runs, so the merge acts on a service
            // already using the new name.
            cacheService.switchFilename("audio_cache.dat");
            cacheService.mergeAndDelete("Audio111296_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheController is only ever assigned here, to null.
            cacheController = null;
        }
    };
    private AudioCacheController cacheController;
    /**
     * Each run flips the current-time text between shown and hidden. It is started while this
     * playlist is paused, and resetBlink stops it and leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and the current time once, then reschedules itself one second later on
     * the seek bar while the service reports playing; the chain ends on the first run after
     * playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then artist, album and year in brackets,
     * joined by commas and skipping empty parts, then the URI when the item has a shareable one.
     * Example: title Horn, artist empty, album Bus and year empty give "Horn (Bus)". The result is
     * wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if ((text != null) && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistOk = (artist != null) && (artist.length() > 0);
                boolean albumOk = (album != null) && (album.length() > 0);
                boolean yearOk = (year != null) && (year.length() > 0);

                // Brackets are added only if at least one of artist, album or year is non-empty,
                // so a bare title stays "Horn".
                if (artistOk || albumOk || yearOk) {
                    text += " (";

                    if (artistOk) {
                        text += artist;

                        if (albumOk) {
                            text += ", " + album;
                        }

                        if (yearOk) {
                            text += ", " + year;
                        }
                    }
                    else if (albumOk) {
                        text += album;

                        if (yearOk) {
                            text += ", " + year;
                        }
                    }
                    else if (yearOk) {
                        text += year;
                    }

                    text += ")";
                }

                // The URI is appended only in this titled branch; an untitled item already uses
                // the URI as its whole text.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else {
                // Without a title the URI stands alone, with no bracketed details even if artist
                // or album are set; a null or empty URI gives an empty string.
                text = item.uri;
                if ((text == null) || (text.length() <= 0)) {
                    text = "";
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * First step after the settings permission is in hand. It stores the action and index, then
     * either asks for storage permission or, if that is already granted, sets the sound at once
     * and clears the pending pair. The answer to a request arrives in onRequestPermissionsResult,
     * keyed by the action number used as request code.
     */
    private void checkStoragePermission(int action, int index) {
        pendingAction = action;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and the request is only made after OK; Cancel, other buttons and dismissal all drop
            // the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingAction is passed as the request code, so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio111296.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingAction);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // user doesn't want to give us the permission
                                        pendingAction = -1;        // cancel pending action
                                        pendingIndex = -1;
                                        break;

                                    default:
                                        // user doesn't want to take pending action
                                        pendingAction = -1;        // cancel pending action
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // catch hardware, touch outside, and back button cancels
                                pendingAction = -1;        // cancel pending action
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                // No rationale is needed, so the request goes out directly with the action number
                // as request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        action);
            }
        }
        else {
            // Permission is already held: 1, 2 and 3 map to ringtone, notification and alarm; any
            // other action is ignored, but the pair is still cleared below.
            switch (action) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingAction = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMS as the
     * maximum age extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMS) {
        // ask the playlist manager to load the saved playlist
        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.action.LOAD",
                null, this, Audio111296_PlaylistManager.class);

        // The file name matches the one savePlaylist and expandPlaylist use, so load, save and
        // expand all work on the same file.
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                "Audio111296_playlist.json");
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMS);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and the optional stream metadata, then opens
     * dialog 2. The fetch state is cleared at once, while the view work is posted to handler so it
     * runs on that handler's thread.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 discards the progress dialog, so the next request builds a
                    // fresh one through onCreateDialog.
                    removeDialog(3);

                    // Metadata counts only when present and not the shared empty instance, which
                    // is compared by identity.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String newline = System.getProperty("line.separator");

                        // With a song title, the title section shows the item title, a blank line,
                        // then the song. Example: item Radio and song Tune give "Radio", two line
                        // separators, then "Tune".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + newline + newline + metadata.getSongTitle() : item.title;

                        String onlineStatus = getString((metadata.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Status, listener counts and bitrate are joined with line separators into
                        // one block for the shoutcast section.
                        trackInfoShoutcast = onlineStatus + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for track info shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; a saved scroll position only applies when
                    // the dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog runs onPrepareDialog, which copies the fields just set into the
                    // dialog view.
                    showDialog(2);

                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the button with tintColor and leaves its drawable as it is; the other modes
     * reset the shuffle drawable and tint it with activeColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * saved preference, in that order, then shows msg if it is non-empty.
     */
    private void setShuffleMode(Playlist.PlaylistMode modeToSet, String msg) {
        if (playlist != null) {
            playlist.playlistMode = modeToSet;

            if (playlist.playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = modeToSet;

            if (servicePlaylist.playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local playlist or
                // hasSameOrder reports a different order, so a list that already matches the local
                // shuffle is not shuffled a second time.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(modeToSet);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which getShuffleMode parses back with valueOf.
                editor.putString("PLAYLIST_MODE", modeToSet.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Reads the repeat mode from preferences, with OFF as the default. valueOf never returns null,
     * so the fallbacks to the playlist, the service and OFF only run when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.
                    getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * ONE_TRACK and ALL_TRACKS show their icons tinted with tintColor; OFF and any other value
     * show the plain repeat icon tinted with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this,
                            com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.attr.colorPrimary));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same path as setShuffleMode, but for repeat: service, local playlist, indicator, preference,
     * then the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode modeToSet, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(modeToSet);
        }

        if (playlist != null) {
            playlist.repeatMode = modeToSet;
        }

        updateRepeatIndicator(modeToSet);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", modeToSet.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * True only for a non-null url that differs from lastBadUrl, so a null url never triggers a
     * stream query.
     */
    private boolean isNotLastBadUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Called only when canWriteSettings is false. It explains the need, then opens the system
     * write-settings screen for this package with request code 50; onActivityResult continues from
     * the pending pair stored here.
     */
    private void requestWriteSettings(int action, int index) {
        pendingAction = action;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom"));
                                // Request code 50 is the value onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingAction = -1;        // cancel pending action
                                pendingIndex = -1;
                                break;

                            default:
                                pendingAction = -1;        // cancel pending action
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingAction = -1;        // cancel pending action
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissing with back or a touch outside goes to onCancel.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Pause shows only while the service is playing and holds this screen's playlist; playback of
     * another playlist shows Play here. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean keepPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (keepPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (keepPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if ((toast != null)) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Derives the two colors and paints the controls. foregroundColor -1 means none was supplied,
     * so the icon color of the toolbar theme is used; if that theme attribute is 0, tintColor
     * keeps its previous value.
     */
    private void applyTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this,
                    com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.attr.toolbar_theme);

            if (theme != 0) {
                tintColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            tintColor = foregroundColor;
        }

        // activeColor starts equal to tintColor and only becomes the theme's inactive variant of
        // it when a toolbar theme exists.
        activeColor = tintColor;

        int theme = ThemeUtils.getAttrResourceId(this,
                com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.attr.toolbar_theme);

        if (theme != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), tintColor);
        }

        ImageView playView = findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }

        ImageView prevView = findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with activeColor; updateShuffleIndicator and
        // updateRepeatIndicator switch them to tintColor when their mode is on.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(tintColor);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for a ringtone, the device has telephony. Each failure shows
     * a long toast. Otherwise it starts SetRingtoneService with the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void startSetRingtone(int clickedIndex, int type) {
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem item = null;

                // An out-of-range index leaves item null, which leads to the could-not-get-item
                // toast rather than an exception.
                if (playlist.isValidIndex(clickedIndex)) {
                    item = playlist.getItem(clickedIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service gets everything it needs in extras; its outcome is broadcast
                        // as RINGTONE_SET or ERROR, which SetRingtoneReceiver listens for.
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
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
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
     * Lazily looks up and caches the total-time view; does nothing when the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local cursor to index. Then, when the adapter has that item and the service is
     * known, it hands the playlist to the service and sends a play intent carrying the index.
     * Without a service, only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so it reflects whatever playlist the adapter
        // currently holds.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX",
                    index);

            // A started service is not destroyed when its last client unbinds, so starting it
            // before binding lets playback go on after onStop unbinds.
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.titleView = null;

            // When not yet bound, the play intent doubles as the bind intent and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed right away.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException; the callers in this class pass only the three constants.
     */
    private String getTypeName(int type) {
        int id = 0;

        switch (type) {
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
     * statusText is updated even when the view is absent, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the ids of the four track resource
     * arrays and save it afterwards. The builder only carries path, modes and owner. The result
     * comes back as PLAYLIST_EXPANDED or ERROR, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio111296_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio111296/" + "playlist_562981_495624_111296";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Stored in the manager's static slot before the intent is sent; PlaylistManagerReceiver
        // later reads the result from the same slot with getCurrentPlaylist.
        Audio111296_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID",
                com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.array.Audio111296_track_files);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID",
                com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.array.Audio111296_track_titles);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.array.Audio111296_track_descriptions);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.array.Audio111296_track_types);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                "Audio111296_playlist.json");
        // Because of this flag, the PLAYLIST_EXPANDED handler does not call savePlaylist, unlike
        // the PLAYLIST_LOADED handler.
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Puts the playlist into the list, restores the scroll position, and may start a queued track.
     * It needs recyclerView, so it does nothing before onCreate has found it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as click and context-menu listener;
        // later calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.layout.audio_list_row_audio111296));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the per-activity preferences, not the named file from getPrefs; saveListIndex
        // writes listIndex there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A queued track plays only when the service is stopped, or paused on another playlist, so
        // a track of this playlist that is playing or paused is not replaced. Example:
        // autoPlayTrack 3 while this playlist is paused keeps the pause and still clears
        // autoPlayTrack.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean onThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !onThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (needsReload == false) {
                return;
            }
            else {
                // A pending reload starts track 0 under the same stopped-or-paused-elsewhere rule.
                boolean onThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                boolean playFirst = audioService.isStopped() || (audioService.isPaused() && !onThisPlaylist);

                if (playFirst) {
                    playTrack(0);
                }
            }

            needsReload = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
     * file returned by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default; the fallbacks run only when
     * getPrefs returns null.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode shuffleMode = null;

        if (prefs != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.
                    getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            }
            else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the per-activity preferences. -1, returned when no row is fully visible, is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex == -1) ? 0 : listIndex;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Compares with isSameAs, not identity, so a reloaded copy of the same playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API level M the settings permission is granted at install time, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet, blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * refreshProgress so onCreateOptionsMenu shows the progress once the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgress = false;
        }
        else {
            refreshProgress = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending request, so a rebuilt
     * menu does not show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshProgress = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again on each call because onStop clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.seekbar);

        if (seekBar != null) {
            // Only a service holding this screen's playlist drives the controls; otherwise they
            // are disabled and reset to the no-track state.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // An existing title is kept unless it is absent or the no_track placeholder,
                    // so an error or stream title set by a broadcast is not overwritten.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // -1 from getDuration shows 0:00 as the total.
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second progressUpdater chain, which stops by itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on every refresh. Only user drags count, and a
                // seek is sent to the service only while it holds this playlist; otherwise the
                // time label just follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                // The list is redrawn after the controls are reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to write it to
     * the same file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.action.SAVE",
                null, this, Audio111296_PlaylistManager.class);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME",
                "Audio111296_playlist.json");

        Audio111296_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the blinking and
     * leaves the time visible.
     */
    private void resetBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // hands the new playlist to the service, keeping the current track and player state
    private static void syncPlaylist(Audio111296 activity, Playlist newPlaylist) {
        // Takes the activity as a parameter because it is static; nothing happens until the
        // service is known and newPlaylist is non-null. A service without a playlist simply
        // receives newPlaylist.
        if ((activity.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                // If the service's list matches the one this screen held before, no index search
                // is needed. Otherwise the service must hold the same playlist as newPlaylist, or
                // it is left untouched and the method returns.
                if (!servicePlaylist.matches(activity.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is reused while it still points at the item the service
                    // is playing; otherwise the playing item is looked up in newPlaylist, first as
                    // an item, then by URI. Example: the service's index 4 no longer matches its
                    // current item, which now sits at 2 in newPlaylist, so 2 is used.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem item = activity.audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in newPlaylist, including -1, leaves its current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service had a playlist, so the new list
                // carries the same playing or paused state.
                newPlaylist.playerState = activity.audioService.getState();
            }

            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 0;
        }
    }

    /**
     * Negative positions are ignored; any other click plays that row through playTrack.
     */
    @Override
    public final void onItemClick(int clickedIndex) {
        if (clickedIndex < 0) {
            return;
        }

        playTrack(clickedIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids the row position; onContextItemSelected reads both
     * back. Track info is offered only when the row has an item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.string.Audio111296_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screen class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only request code 50, from requestWriteSettings, is handled here: if the permission is now
     * held and an action is pending, the flow continues with checkStoragePermission; otherwise the
     * pending action is dropped. super runs in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both parts of the pending pair must be set; a cleared pair means the user
                // already cancelled.
                if ((pendingAction != -1) &&
                        (pendingIndex != -1)) {
                    checkStoragePermission(pendingAction, pendingIndex);
                }
            }
            else {
                pendingAction = -1;        // cancel pending action
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons by view id; ids not listed here do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play gives the service this screen's playlist and starts its current track, or
                // index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // they just move the local cursor and redraw the list, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
                // playlist's field.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action. Position -1 forces group
     * -1, which falls to the default case and goes to super. Both break and return true report the
     * item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int position = item.getItemId();
        int groupId = (position != -1) ? item.getGroupId() : -1;

        switch (groupId) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. With the settings
            // permission they go to checkStoragePermission, otherwise to requestWriteSettings,
            // both carrying the action number and position.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }

                    break;
                }

                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }

                    break;
                }

                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }

                    break;
                }

                return true;

            // Shares the row's now-playing text as plain text, using the app name when the text is
            // empty.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appLabelRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }

                return true;

            // Stores the row as pendingItem and opens dialog 3; onPrepareDialog then starts the
            // metadata fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            // Download-then-play for a cacheable, non-stream row. A PendingIntent to AudioService
            // carries the track index, playlist id, manager prefix, title, and a nested
            // PendingIntent that loads this playlist file; it is handed to the cache as the
            // autoplay intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isCacheable()) {
                        boolean isStream = audioItem.type.isLiveStream();

                        if (isStream == false) {
                            // Two separate codes from RequestCodes.next keep the play and load
                            // PendingIntents from being treated as one and the same PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX",
                                    position);
                            playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
                                    0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio111296_PlaylistManager.getPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TITLE",
                                        title);
                            }

                            intent = Audio111296_PlaylistManager.createLoadIntent(this, "Audio111296_playlist.json");
                            playIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), intent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // The bound cache service is called directly; without it, the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intent);
                                }
                            }
                            else {
                                // If no PendingIntent comes back, a toast reports it and the
                                // analytics calls are skipped.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                break;
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                break;

            // Plain download of a cacheable, non-stream row, either directly or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isCacheable()) {
                        boolean isStream = audioItem.type.isLiveStream();

                        if (isStream == false) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            break;
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the selection is ignored.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        break;
                    }
                }
                break;

            // Both groups play the row.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Restart: for the current row while the service holds this playlist, seek to 0 and
            // zero the cached progress; for any other row, only the cached progress is zeroed,
            // which needs the cache service. The list is redrawn only if something was reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean progressReset;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }

                        progressReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        progressReset = true;
                    }
                    else {
                        progressReset = false;
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // Pause and stop act only on the current row of this playlist while the service holds
            // it; other rows are ignored.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }

                return true;

            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }

                return true;

            // Deletes the row's cached file, either directly or through a DELETE intent to
            // AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                        break;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls, restores saved state, then chooses where the playlist comes from.
     * While the manager is busy loading or expanding, the screen waits for its broadcast; an
     * expandable playlist is loaded through the manager; otherwise it is built at once from the
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.string.Audio111296_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls layout replaces the stub; NO_ID keeps the id the inflated layout
            // defines.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control registers this activity as its click listener; controls absent from the
        // layout are skipped.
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

        // recyclerView is required from here on; setHasFixedSize tells it that adapter changes do
        // not alter its own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelRes(this);
        }

        // also true while track info is still being fetched
        boolean showingInfo;

        // Restores the track info and status from saved state. showingInfo is also set while a
        // fetch was in flight, so later code treats a pending fetch like an open dialog.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // The key must match the one onSaveInstanceState writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Re-applying the status text keeps the title shown across recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent; otherwise the track is played once the service connects
            // or the list refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsReload = false;

        // While the manager is loading or expanding, no new request is sent; its broadcast will
        // deliver the playlist.
        if (!Audio111296_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio111296_track_types, R.array.Audio111296_track_files);

            if (playlistExpandable) {
                // Expandable playlists come from the manager, so the refresh action is offered.
                needRefresh = true;
                // While track info is shown or being fetched, 0 is passed instead.
                long maxAgeMS = (!showingTrackInfo && !showingInfo) ? Audio111296_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L;
                loadPlaylist(maxAgeMS);
            }
            else {
                // Non-expandable playlists are built straight from the four resource arrays with
                // the saved modes, and shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio111296/" + "playlist_562981_495624_111296";
                builder = builder.fromResources(this, R.array.Audio111296_track_files, R.array.Audio111296_track_titles,
                        R.array.Audio111296_track_descriptions, R.array.Audio111296_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after recreation it came from
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio111296_track_types, R.array.Audio111296_track_files);
                needRefresh = playlistExpandable ? true : false;
            }

            // An expansion already under way shows its progress, deferred until the menu exists if
            // needed.
            if (Audio111296_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar color yet; onToolbarSwatchReady calls applyTheme again with a real
        // one.
        applyTheme(-1);
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, the indeterminate progress dialog; other
     * ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo, so a later save does not
                        // record the dialog as open.
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears its state, but only
                // when a fetch is registered.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps refresh only when needRefresh is
     * set, replaying any refresh progress requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.refresh);

            if (refreshProgress == true) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The time blink repeats until stopped, and would hold this activity.
        blinker.stop();
        // Cancels any fetch still in flight and drops references; unbinding is left to onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled here return true; doSuper passes the shuffle choices and anything unhandled to
     * super, which decides the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean doSuper = false;

        if (id == com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.refresh) {
            // The scroll position is saved first, so refreshList can restore it after the expanded
            // playlist arrives.
            saveListIndex();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
        else if (id == com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            doSuper = true;
        }
        else if (id == com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            doSuper = true;
        }
        else if (id == com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.repeat_mode_off) {
            // Repeat items are handled here only when there is a playlist; without one they go to
            // super unchanged.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                doSuper = true;
            }
        }
        else if (id == com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                doSuper = true;
            }
        }
        else if (id == com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                doSuper = true;
            }
        }
        else if (id == com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.share) {
            // Share text prefers the service's now-playing title, ignoring the no_track
            // placeholder, plus the current item's shareable URI. Without a service track it uses
            // the current row of this playlist, and an empty result becomes the listening_to text
            // with the app name.
            String text = "";

            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                // add stream url, if available
                AudioItem currentItem = audioService.getCurrentItem();

                if ((currentItem != null) && currentItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem currentItem = playlist.getCurrentItem();
                text = getNowPlayingText(currentItem);
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        }
        else if (id == com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else {
            doSuper = true;
        }

        if (doSuper) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Saves the scroll position and the current track whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retaining = false;
    }

    /**
     * Fills dialog 2 from the track info fields, or starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section has a heading, a divider line and a text; all three are shown when
                // the field is non-empty and hidden otherwise. Only the title falls back to
                // track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView refTitle = trackInfoView.findViewById(
                            com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.title_text);

                    if (refTitle != null) {
                        String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        refTitle.setText(title);
                    }

                    View refHeading = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.artist_heading);
                    View refLine = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.artist_line);
                    TextView refInfo = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (refHeading != null) {
                            refHeading.setVisibility(View.VISIBLE);
                        }

                        if (refLine != null) {
                            refLine.setVisibility(View.VISIBLE);
                        }

                        if (refInfo != null) {
                            refInfo.setText(trackInfoArtist);
                            refInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (refHeading != null) {
                            refHeading.setVisibility(View.GONE);
                        }

                        if (refLine != null) {
                            refLine.setVisibility(View.GONE);
                        }

                        if (refInfo != null) {
                            refInfo.setVisibility(View.GONE);
                        }
                    }

                    refHeading = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.album_heading);
                    refLine = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.album_line);
                    refInfo = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (refHeading != null) {
                            refHeading.setVisibility(View.VISIBLE);
                        }

                        if (refLine != null) {
                            refLine.setVisibility(View.VISIBLE);
                        }

                        if (refInfo != null) {
                            refInfo.setText(trackInfoAlbum);
                            refInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (refHeading != null) {
                            refHeading.setVisibility(View.GONE);
                        }

                        if (refLine != null) {
                            refLine.setVisibility(View.GONE);
                        }

                        if (refInfo != null) {
                            refInfo.setVisibility(View.GONE);
                        }
                    }

                    refHeading = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.year_heading);
                    refLine = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.year_line);
                    refInfo = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (refHeading != null) {
                            refHeading.setVisibility(View.VISIBLE);
                        }

                        if (refLine != null) {
                            refLine.setVisibility(View.VISIBLE);
                        }

                        if (refInfo != null) {
                            refInfo.setText(trackInfoYear);
                            refInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (refHeading != null) {
                            refHeading.setVisibility(View.GONE);
                        }

                        if (refLine != null) {
                            refLine.setVisibility(View.GONE);
                        }

                        if (refInfo != null) {
                            refInfo.setVisibility(View.GONE);
                        }
                    }

                    refHeading = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.shoutcast_heading);
                    refLine = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.shoutcast_line);
                    refInfo = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (refHeading != null) {
                            refHeading.setVisibility(View.VISIBLE);
                        }

                        if (refLine != null) {
                            refLine.setVisibility(View.VISIBLE);
                        }

                        if (refInfo != null) {
                            refInfo.setText(trackInfoShoutcast);
                            refInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (refHeading != null) {
                            refHeading.setVisibility(View.GONE);
                        }

                        if (refLine != null) {
                            refLine.setVisibility(View.GONE);
                        }

                        if (refInfo != null) {
                            refInfo.setVisibility(View.GONE);
                        }
                    }

                    refHeading = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.description_heading);
                    refLine = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.description_line);
                    refInfo = trackInfoView.findViewById(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (refHeading != null) {
                            refHeading.setVisibility(View.VISIBLE);
                        }

                        if (refLine != null) {
                            refLine.setVisibility(View.VISIBLE);
                        }

                        if (refInfo != null) {
                            refInfo.setText(trackInfoDescription);
                            refInfo.setVisibility(View.VISIBLE);

                            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; trackInfoScrollY is either the value restored from saved
                                // state or 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (refHeading != null) {
                            refHeading.setVisibility(View.GONE);
                        }

                        if (refLine != null) {
                            refLine.setVisibility(View.GONE);
                        }

                        if (refInfo != null) {
                            refInfo.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Dialog 3 starts the fetch for pendingItem: live streams query stream metadata,
                // assets are opened through the asset manager, and other files are loaded by URI.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;

                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when its url differs from lastBadUrl. For
                        // the url stored there, the dialog opens straight away with empty metadata
                        // instead of querying again.
                        if (isNotLastBadUrl(item.uri)) {
                            pendingItem = item;
                            AudioItemSelectionListener listener = new AudioItemSelectionListener(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);

                        // Assets are opened as a file descriptor, prefixed with the playlist
                        // folder when that is non-empty. Example: folder F and uri a.mp3 open
                        // F/a.mp3.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            metadataTask = task;

                            try {
                                String path = item.uri;
                                // After a rotation the progress dialog is back before the playlist: its folder is named then.
                                String folder = (playlist != null) ? playlist.folder : "Audio111296/" + "playlist_562981_495624_111296";

                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + '/' + path;
                                }

                                AssetFileDescriptor asset = getAssets().openFd(path);
                                task.execute(asset);
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the dialog opens without metadata through a posted runnable.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            FileLoadTask task = new FileLoadTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item, for example after the fetch state was cleared, the
                    // error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes; an unknown repeat
     * mode leaves the OFF entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int id = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ?
                        com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.shuffle_mode_off :
                        com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.shuffle_mode_on;
                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending actions set by checkStoragePermission; on a grant, the
     * matching sound is set for pendingIndex. A denial sets nothing, and the pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingAction = -1;                        // cancel pending action
        pendingIndex = -1;
    }

    /**
     * Returning to an expandable playlist repeats the manager step its last saved status calls
     * for: EXPANDED expands again and SAVED reloads with the default age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio111296_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio111296_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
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

    /**
     * Marks that a non-configuration instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate restores. The dialog's scroll position is only captured while
     * the dialog is open; otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService once, registers the three local receivers, and
     * refreshes the playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is already pending or established; the START action
        // carries player type 0.
        if (serviceBound == false && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, and only when null, matching
        // onStop, which unregisters them and sets them to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist when the manager is idle, cancels the cache
     * sync, unbinds, unregisters the receivers, drops cached views, and hides the refresh
     * progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding.
        if (playlistExpandable && !Audio111296_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested covers a bind still waiting for onServiceConnected, which also needs
        // unbinding.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again on the next start.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Colors the controls bar with the toolbar background unless that is -1, then reapplies the
     * theme with the foreground color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        LinearLayout controls;

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            controls = findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts from the service, ignoring all of them unless the service holds
     * this screen's playlist.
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
                String stateName = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.STATE");
                intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE",
                        0);
                // The state extra holds a PlaybackState name, parsed back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and Pause, stops the blink, and resets the
                    // progress to 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused shows Play and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the progress and time, shows Play, stops the blink, and
                    // blanks the title unless it is the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Empty text becomes no_track. Non-empty text that arrives after the service has
                // stopped, while a real title is showing, is replaced by an empty string, matching
                // the Stopped handling.
                String text = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.NOW_PLAYING_TEXT");

                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR"
                    .equals(action)) {
                // A player error is shown in place of the title.
                String errorMessage = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files and with playback in the background. For each playlist
     * item with a cache entry, the downloaded flag is kept only when caching is enabled and the
     * cached file exists, and DOWNLOADED entries without the flag are flagged or reset to NONE.
     * With a service, queued entries are downloaded when auto-download is on, stale playing or
     * streaming entries become STOPPED, and the current item takes the service's state.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isModified = false;

            if ((playlist != null) && (cacheService != null)) {
                boolean doAutoDelete = CachePrefs.isCachingEnabled();
                boolean doAutoDownload = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlaying = playlist.isSameAs(servicePlaylist);
                    // When the service holds another playlist, the empty item is compared instead,
                    // so no row counts as current.
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = playlist.size();

                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (cacheService.hasEntry(url)) {
                                CacheItem entry = cacheService.getItem(url);

                                // With caching disabled, fileExists is false, so every downloaded
                                // flag is cleared. Example: caching off with the file present
                                // still clears the flag.
                                if (entry.downloaded) {
                                    // keep the downloaded flag only while the cached file still exists
                                    boolean fileExists = doAutoDelete &&
                                            (cacheService != null) &&
                                            (entry.fileName != null) &&
                                            (entry.fileName.length() > 0) &&
                                            (new File(cacheService.getPath(entry.fileName))).exists();

                                    if (!fileExists) {
                                        cacheService.setDownloaded(url, false);
                                        isModified = true;
                                    }
                                }
                                else {
                                    if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = doAutoDelete &&
                                                (cacheService != null) &&
                                                (entry.fileName != null) &&
                                                (entry.fileName.length() > 0) &&
                                                (new File(cacheService.getPath(entry.fileName))).exists();

                                        if (fileExists) {
                                            cacheService.setDownloaded(url, true);
                                        }
                                        else {
                                            cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        isModified = true;
                                    }
                                }

                                CacheItem.CacheState state = entry.state;

                                // Queued entries start downloading only with auto-download on, and
                                // only for cacheable non-stream items.
                                if (doAutoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A playing or streaming entry that is not the current item of
                                    // this playlist in the service is marked STOPPED.
                                    if (!isPlaying || !isCurrent) {
                                        cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                        isModified = true;
                                    }
                                }
                            }

                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service; when the service is neither playing nor paused, its status
                            // is left alone.
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheState state;

                                if (audioService.isPlaying()) {
                                    state = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                }
                                else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                cacheService.updateStatus(url, state);
                                isModified = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; queue and play states are left
                    // unchanged.
                    int count = playlist.size();

                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String url = item.uri;

                            if (cacheService.hasEntry(url)) {
                                CacheItem entry = cacheService.getItem(url);

                                if (entry.downloaded) {
                                    boolean fileExists = doAutoDelete &&
                                            (cacheService != null) &&
                                            (entry.fileName != null) &&
                                            (entry.fileName.length() > 0) &&
                                            (new File(cacheService.getPath(entry.fileName))).exists();

                                    if (!fileExists) {
                                        cacheService.setDownloaded(url, false);
                                        isModified = true;
                                    }
                                }
                                else {
                                    if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = doAutoDelete &&
                                                (cacheService != null) &&
                                                (entry.fileName != null) &&
                                                (entry.fileName.length() > 0) &&
                                                (new File(cacheService.getPath(entry.fileName))).exists();

                                        if (fileExists) {
                                            cacheService.setDownloaded(url, true);
                                        }
                                        else {
                                            cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        isModified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                if (cacheService == null) {
                }
            }

            return new Boolean(isModified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when something changed and the task was not cancelled.
            boolean isModified = ((Boolean)result).booleanValue();

            if (!isCancelled() && isModified && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results and swaps the manager's current playlist into this
     * screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same one as the old local list, and in that case the service
                // receives the new one below.
                boolean isPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode playerRepeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio111296_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    // The loaded list takes the modes saved in preferences, is synced into the
                    // service, shown, and saved back.
                    playlist = managerPlaylist;
                    playlist.repeatMode = playerRepeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlaylist(Audio111296.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With nothing saved to load, the playlist is built by expanding the resources.
                expandPlaylist();
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as a load, minus savePlaylist, the playback UI refresh and the blink; it
                // also ends the refresh progress.
                boolean isPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode playerRepeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio111296_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = playerRepeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlaylist(Audio111296.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111296.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an expansion error ends the refresh progress; load and save errors change
                // nothing here.
                String status = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            }
            else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Clears the fetch state the same way showTrackInfo does at its start.
     */
    void resetTrackInfoState() { metadataTask = null; pendingItem = null; }
    /**
     * Resets the dialog scroll so the dialog opens at the top.
     */
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }
    void updateTrackInfoViews() { }
}
