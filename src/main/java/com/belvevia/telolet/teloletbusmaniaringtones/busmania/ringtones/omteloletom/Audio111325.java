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
 * The activity is its own click listener for the player bar buttons and the adapter's item-click
 * and context-menu listener; playlist positions reach it as adapter indexes, which also serve as
 * context menu item ids.
 */
public class Audio111325 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared policy object that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentPolicy = new AndromoActivity.ParentChecker();
    /**
     * Resource id of the app label, -1 until onCreate asks AppInfo.getLabelRes; the share paths
     * use it for the generic text when nothing else describes the track.
     */
    int appLabelRes;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing;
     * refreshPlayerControls and the receivers compare it with the no_track string, and it survives
     * recreation through the bundle.
     */
    String statusText;
    /**
     * These fields feed the track info dialog (id 2) in onPrepareDialog and are saved and restored
     * with the instance state, so the dialog reopens with the same content after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, read back in onSaveInstanceState and
     * applied by a posted scrollTo when the description section is shown.
     */
    int trackInfoScrollY;
    /**
     * Set when the framework asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Last toolbar background from onToolbarSwatchReady, also painted on the music controls bar.
     */
    private int toolbarColor;
    /**
     * pendingType and pendingTrack hold the menu type (1 ringtone, 2 notification, 3 alarm) and
     * playlist index of a sound request waiting on a permission step; -1 in either means nothing
     * is waiting, and each outcome resets both to -1.
     */
    private int pendingType;
    private int pendingTrack;
    private TextView trackTitleView;
    /**
     * True when the resource arrays describe a list the playlist manager must expand; it decides
     * whether onStop saves the list and onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Local playlist shown in the list; it can be replaced by the service's instance on connect or
     * by the manager's result when a broadcast arrives.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private int themeColor;
    private int accentColor;

    /**
     * Set from the binder on connect and cleared in onDestroy; onServiceDisconnected leaves it in
     * place and only clears serviceBound. Most control paths check it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is raised when bindService is called and blocks a second bind in onStart
     * until onStop unbinds; serviceBound is raised by the connection callback.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    /**
     * These four flags all start true in the constructor and gate both the context menu entries
     * and their handling in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists in onCreate
     * and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressWhenReady;
    private boolean showShareAction;

    /**
     * Refresh action item found in onCreateOptionsMenu, or null when the menu has none; expanding
     * its action view is how progress is shown.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotationIndex;

    /**
     * Visibility the next blink tick applies to the current-time label.
     */
    private boolean textBlinkVisible;
    /**
     * Blinks the current-time label while playback of this playlist is paused; stopBlinking turns
     * it off and makes the label visible again.
     */
    private Blinker blinkTimer;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity;
     * showTrackInfo and the lookup error and info runnables go through it before touching dialogs.
     */
    private final Handler handler;
    /**
     * Seek bar refresher that re-posts itself one second later for as long as the service reports
     * playing.
     */
    private Runnable progressUpdater;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played once,
     * on connect or on the next playlist refresh, and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType;
    /**
     * The three receivers are non-null while registered with localBroadcastManager, from onStart
     * until onStop sets them back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be up; cleared by its OK button or a cancel, and
     * saved so a recreated activity knows to refill it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info lookup is running or about to start; onPrepareDialog for the progress dialog
     * reads it, and onSaveInstanceState stores it so onCreate can tell that a lookup was
     * interrupted.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Stream uri that isNewUrl rejects, so its metadata is not fetched again; it is saved and
     * restored under the key LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingAction;
    /**
     * Single Toast reused by showToast, so each new message replaces the text of the one already
     * in use.
     */
    private Toast toast;

    /**
     * Sets the sentinel defaults (-1 for no label, no pending request, no rotation and no autoplay
     * track) and builds the connection callbacks and runnables, which all read and write this
     * instance's fields.
     */
    public Audio111325() {
        appLabelRes = -1;
        pendingType = -1;
        pendingTrack = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Both colors keep this value until applyToolbarTheme replaces them in onCreate and again
        // when the toolbar swatch is ready.
        themeColor = 0xdfffffff;
        accentColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        showShareAction = true;
        textBlinkVisible = false;
        handler = new Handler();
        lastRotationIndex = -1;
        autoPlayTrack = -1;
        // Runs once the bind from onStart or playTrack completes: it takes the service from the
        // binder, refreshes the controls, then reconciles the two playlists before any pending
        // autoplay.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service instance is read through the binder's serviceReference, so the
                // binder must be a ServiceBinder.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // Controls are refreshed before the playlist swap below, so they already show the
                // service's current track and state.
                refreshPlayerControls();
                // A service already paused on this playlist restarts the time blink for this new
                // screen.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service list that isSameAs this one replaces the local instance,
                    // so the rows and the service share one current index; a null or empty service
                    // list is given the local one instead; a different non-empty list is left
                    // alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio111325.this.playlist.isSameAs(servicePlaylist)) {
                            Audio111325.this.playlist = servicePlaylist;
                            // startTrack 0 with autoplay off lets the service hold the playlist
                            // without starting playback by itself.
                            audioService.startTrack = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        audioService.setPlaylist(Audio111325.this.playlist);
                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);
                    }
                    // autoPlayTrack from the launching intent wins over refreshPending; whichever
                    // fires is reset so a later reconnect does not replay it.
                    if (autoPlayTrack >= 0) {
                        playTrack(Audio111325.this.autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
                // Indicators follow the modes stored in preferences.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        // Cache service connection: it points the service at audio_cache.dat, then hands it
        // Audio111325_cache.dat through mergeAndDelete.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                cacheService.switchFilename("audio_cache.dat");
                cacheService.mergeAndDelete("Audio111325_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                pendingAction = null;
            }
        };
        // Each tick flips the label; the flag starts false, so the first tick hides the time, the
        // second shows it, and so on until stopBlinking.
        blinkTimer = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    textBlinkVisible = !textBlinkVisible;
                }
            }
        });
        // Each run copies the service position into the seek bar and time label, then schedules
        // itself one second later only while the service is playing, so the chain ends by itself
        // after a pause or stop.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null)
                    return;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // A null seekBar, as after onStop, also ends the chain, since the re-post sits
                    // inside that check.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds the share line for one track. Present parts of artist, album and year go in brackets
     * after the title, a shareable uri is added after a space, and an untitled track falls back to
     * its uri; the result is passed through the listening_to format string. For example title
     * Horn, no artist, album Bus and year 2017 give Horn (Bus, 2017) before formatting.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with a comma and space in artist, album, year order, skipping
                // empty ones: artist A and year 2017 with no album give Horn (A, 2017).
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = title + " (";
                    if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasAlbum)
                            withDetails = withDetails + ", " + album;
                        if (hasYear)
                            withDetails = withDetails + ", " + year;
                    } else if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasYear)
                            withDetails = withDetails + ", " + year;
                    } else if (hasYear)
                        withDetails = withDetails + year;
                    title = withDetails + ")";
                }
                // The uri is added only when hasShareableUri allows it; with no title text it is
                // joined without a leading space.
                if (item.hasShareableUri())
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    description = title;
            } else {
                // Without a title the uri is the whole description; a null or empty uri leaves it
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a sound, after the write-settings check: it records the request, then
     * either asks for storage permission or, when it is already granted, starts the job at once.
     * The permission request uses the menu type as its request code, so onRequestPermissionsResult
     * can finish the same type with pendingTrack.
     */
    private void saveRingtoneWithPermission(int type, int index) {
        pendingType = type;
        pendingTrack = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, the request waits behind a confirm dialog; OK
            // requests the permission, while Cancel or a dismiss drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Every button other than the positive one drops the pending request.
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read at click time, since it is the request code
                                // the permission result switch expects.
                                ActivityCompat.requestPermissions(Audio111325.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }
            // No rationale needed: the permission is requested straight away with the type as
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        } else {
            // Menu types map to setRingtone's types: 1 to 1, 2 to 2 and 3 (alarm) to 4. Any other
            // type sets nothing, but the pending pair is still cleared.
            switch (type) {
                case 1:
                    setRingtone(index, 1);
                    break;

                case 2:
                    setRingtone(index, 2);
                    break;

                case 3:
                    setRingtone(index, 4);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file within maxAgeMillis; the
     * outcome comes back as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the list from resources instead. onCreate passes 0 while
     * track info is up or pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.action.LOAD", null, this, Audio111325_PlaylistManager.class);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", "Audio111325_playlist.json");
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the result of a stream metadata lookup and opens the info dialog. The task and
     * pending item are cleared at once so a state save no longer treats the lookup as running; the
     * dialog work is posted to the handler, where the progress dialog (id 3) is removed before the
     * info dialog (id 2) is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String status;
                    // Null or the empty() instance yields only the item title and an empty stream
                    // section, which onPrepareDialog then hides.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank line
                        // and the song: station Radio and song Horn give Radio, an empty line,
                        // then Horn.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + nl + nl + metadata.getSongTitle() : audioItem.title;
                        // Stream section: online or offline status, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        status = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + nl +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + nl +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + nl +
                                getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        status = "";
                    }
                    trackInfoShoutcast = status;
                    // Stream items carry no artist, album or year here, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, stores it under
     * PLAYLIST_MODE, and shows message when it is non-empty.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistmode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistmode;
            // Choosing SHUFFLE reshuffles the local list on every call; SEQUENTIAL only changes
            // the mode.
            if (playlistmode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistmode;
            // The service list is shuffled only when hasSameOrder says it does not already match
            // the local list, so a list that now matches the freshly shuffled local one is not
            // shuffled a second time; with no local list it is shuffled anyway.
            if (playlistmode == Playlist.PlaylistMode.SHUFFLE) {
                boolean needsShuffle;
                if (playlist != null)
                    needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                else
                    needsShuffle = true;
                if (needsShuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistmode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf by getShuffleMode.
                editor.putString("PLAYLIST_MODE", playlistmode.name());
                // commit writes the preference file before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows shuffle as on by tinting with themeColor and as off with the inactive accentColor;
     * SEQUENTIAL also resets the drawable, while SHUFFLE keeps the drawable already set. The
     * SRC_IN filter replaces the icon's own color with the chosen one.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistmode) {
        ImageButton imagebutton = findViewById(R.id.indicator_shuffle);
        if (imagebutton == null)
            return;
        int color;
        switch (playlistmode) {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;
            case SHUFFLE:
                color = themeColor;
                break;
            // Any other mode gets the off look.
            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and the local playlist, stores it under REPEAT_MODE, and
     * shows message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Picks the drawable and tint for the repeat indicator: OFF shows the plain repeat icon in the
     * inactive accentColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in
     * themeColor. The SRC_IN filter set after the switch is the one that stays in effect.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode) {
        ImageView imageview = findViewById(R.id.indicator_repeat);
        if (imageview == null)
            return;
        int color;
        switch (repeatmode) {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;
            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = themeColor;
                break;
            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = themeColor;
                break;
            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps, so each way out of the dialog reaches one of
     * the two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Chooses between the play and pause buttons: pause shows only when playing is true and the
     * service is on this playlist, play otherwise, so playback of another list never shows as
     * playing here. Both views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = false;
        if (playing && isPlayingThisPlaylist())
            showPauseButton = true;
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null uri or for the uri stored in lastBadUrl, so a stream recorded
     * there is not queried again.
     */
    private boolean isNewUrl(String url) {
        boolean newUrl = true;
        if (url == null || url.equals(lastBadUrl))
            newUrl = false;
        return newUrl;
    }

    /**
     * First step of setting a sound when the app cannot write system settings: it records the
     * request and asks for confirmation. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult then checks again and continues with
     * saveRingtoneWithPermission; Cancel or a dismiss clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom"));
                                startActivityForResult(intent, 50);
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored; the toast is created on first use with empty text and
     * then reused.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Works out the two control colors and paints the player bar. swatchColor -1 means no swatch:
     * themeColor then comes from the toolbar_theme attribute's icon color, or stays as it was when
     * the attribute is missing. accentColor is the inactive variant of themeColor under that
     * theme, or themeColor itself without one.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                swatchColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeRes));
                themeColor = swatchColor;
            }
        } else {
            themeColor = swatchColor;
        }
        accentColor = themeColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), themeColor);
        }
        // Play, pause, prev, next, the title and both time labels take themeColor; the shuffle and
        // repeat indicators take accentColor, which shows them in the off look until
        // updateShuffleIcon and updateRepeatIcon run again.
        ImageView imageview = findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageview = findViewById(R.id.pause);
        if (imageview != null)
            imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textview = findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(themeColor);
        textview = findViewById(R.id.time_current);
        if (textview != null)
            textview.setTextColor(themeColor);
        imageview = findViewById(R.id.prev);
        if (imageview != null)
            imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageview = findViewById(R.id.next);
        if (imageview != null)
            imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageview = findViewById(R.id.indicator_shuffle);
        if (imageview != null)
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageview = findViewById(R.id.indicator_repeat);
        if (imageview != null)
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        textview = findViewById(R.id.time_total);
        if (textview != null)
            textview.setTextColor(themeColor);
    }

    /**
     * Last step of setting a sound, where type is a setRingtone type (1 ringtone, 2 notification,
     * 4 alarm). Checks run in order and each failure shows its own long toast: external storage
     * mounted, a playlist present, a valid index, not a live stream, and a phone radio for
     * ringtones. On success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        // An index outside the playlist is treated like a missing item and ends in the
        // could-not-get toast.
        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);
        else
            item = null;
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                return;
            }
            // Only the ringtone type needs a phone radio; notification and alarm sounds are
            // allowed on devices without one.
            if (!isCellularDevice() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
            return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up lazily and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Moves the local cursor to index, then, when the adapter has an item there and the service is
     * connected, hands the playlist to the service and sends its play action with TRACK_INDEX.
     * Without a service only the local cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is the lookup; an index with no item ends the call after the cursor has
        // already moved.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem == null) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrack = 0;
            audioService.setAutoPlay(false);
            // Action and target class both come from the bound service instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerControls treat the title as stale
            // and replace it with the service's now-playing text.
            trackTitleView = null;
            // The play intent doubles as the bind intent when no connection exists yet; otherwise
            // the controls are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTime, for the current-time label that the blink also toggles.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Returns audio_event, the lower-cased activity type with an _event suffix.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names a setRingtone type for the error toasts. Only 1, 2 and 4 are known; anything else,
     * including the menu type 3, throws IllegalArgumentException, so callers must map menu types
     * first.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelRes;
        switch (type) {
            case 1:
                labelRes = R.string.ringtone;
                break;

            case 2:
                labelRes = R.string.notification_sound;
                break;

            case 4:
                labelRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelRes);
    }

    /**
     * statusText is updated even when the view cannot be found, so later no_track comparisons and
     * the saved state see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Has the playlist manager rebuild the list from the resource arrays. A template playlist with
     * this activity's folder, stored modes and owner class is placed in the manager's static
     * current-playlist slot before the EXPAND intent starts, and the manager is asked to save the
     * result to the same json file that loadPlaylist reads. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio111325_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio111325/playlist_562981_495624_111325";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio111325_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID", R.array.Audio111325_track_files);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio111325_track_titles);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio111325_track_descriptions);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio111325_track_types);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", "Audio111325_playlist.json");
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops
        // it.
        updateRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, restores the scroll position and then decides on
     * autoplay. The adapter is created the first time and afterwards only given the new playlist,
     * so its listeners stay in place.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio111325));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // listIndex is the first fully visible row saved by savePlaylistState in the activity's
        // private preferences, 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Autoplay needs both a playlist and a service, and starts only when the service is
        // stopped, or paused on another playlist: with autoPlayTrack 2 and the service paused on
        // this same list nothing starts, but autoPlayTrack is still reset.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack < 0) {
                // Without a pending autoplay or refresh there is nothing to start.
                if (!refreshPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            } else {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            refreshPending = false;
        }
    }

    /**
     * Mode preferences live in a named file, while the scroll position and player state go to the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored REPEAT_MODE name, OFF when none was stored. The playlist, service and OFF
     * fallbacks apply only when getPrefs returns null, because valueOf either returns a constant
     * or throws IllegalArgumentException for an unknown name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatmode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatmode == null)
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    /**
     * Reads the stored PLAYLIST_MODE name, SEQUENTIAL when none was stored; as with getRepeatMode,
     * the fallbacks apply only when getPrefs returns null.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistmode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistmode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistmode == null)
            if (playlist != null)
                playlistmode = playlist.playlistMode;
            else if (audioService != null)
                playlistmode = audioService.getPlaylistMode();
            else
                playlistmode = Playlist.PlaylistMode.SEQUENTIAL;
        return playlistmode;
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * player state and current index, in the activity's private preferences; nothing is written
     * before the layout manager exists. refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * True only when both the service and a local playlist exist and the service's playlist
     * isSameAs this one; the controls, the broadcasts and the seek bar use it to ignore playback
     * of another list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean samePlaylist = false;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            samePlaylist = true;
        return samePlaylist;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Assumes a phone when no TelephonyManager is available; otherwise any phone type except
     * PHONE_TYPE_NONE counts.
     */
    private boolean isCellularDevice() {
        boolean hasPhoneRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            hasPhoneRadio = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneRadio;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; before the menu exists
     * the request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on each call because onStop drops it; without one nothing is updated. When the
     * service plays this playlist the controls are enabled and filled from it, otherwise
     * everything is reset to the no-track look.
     */
    private void refreshPlayerControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // Max is the service duration, so progress values and seekTo share the service's
                // position units.
                seekBar.setMax(audioService.getDuration());
                boolean replaceTitle = false;
                // The title is replaced only when no view is cached, no title was set, or it reads
                // no_track, so a title set by a broadcast, such as an error message, is kept while
                // the view is cached.
                if (trackTitleView == null)
                    replaceTitle = true;
                else if (statusText == null)
                    replaceTitle = true;
                else if (statusText.equals(getString(R.string.no_track)))
                    replaceTitle = true;
                if (replaceTitle)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else
                    setTotalTime("0:00");
                // Starts the once-a-second progress chain, posted only while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh; only user drags seek, and only when the
            // service is on this playlist, though the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // The reset also stops the blink and redraws the list rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes the current playlist through the manager: the list goes into the static
     * current-playlist slot first, then the SAVE intent names the json file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.action.SAVE", null, this, Audio111325_PlaylistManager.class);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", "Audio111325_playlist.json");
        Audio111325_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the label visible, since blinking may have stopped on a hidden tick; nothing happens
     * before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both shown call sites playlist already points to newPlaylist, so matches(playlist)
        // compares the service list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.validate();
                // A service list that does not match but isSameAs the new one needs its current
                // track carried over; one that is neither keeps its own list, and the early return
                // skips the handover.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist))
                        return;
                    int position = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only while it points at the service's current
                    // item; otherwise that item is searched in the new list, first as an object,
                    // then by uri. For example, the service playing Horn at index 3 with Horn at
                    // index 5 in the new list sets the new current index to 5; a track not found
                    // leaves the index unchanged.
                    if (position == -1 || !AudioItem.areSame(audioPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1)
                                position = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }
                // The new list also takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // startTrack is reset whenever the service receives a playlist, as in every other
            // place that hands one over.
            audioService.setPlaylist(newPlaylist);
            audioService.startTrack = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that track through playTrack.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track: each entry's item id is the playlist index and its
     * group id the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected switches on. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for a real item; a null item gets a generic header.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneMenuEnabled && isCellularDevice())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio111325_activity_title);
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
        // Names of the parent activity classes, from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker.
        return parentPolicy.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
        // the grant is checked with canWriteSettings rather than resultCode, and a granted request
        // continues with the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1)
                    saveRingtoneWithPermission(pendingType, pendingTrack);
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service and plays its current index, 0
                    // without a playlist; PLAYER_TYPE 0 is passed as in onStart.
                    audioService.setPlaylist(playlist);
                    audioService.startTrack = 0;
                    Intent intent;
                    int trackIndex;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    else
                        trackIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it plays this list; otherwise they
                // just move the local cursor and redraw the rows, so the next play starts from
                // there.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL turns it on, any other stored mode turns it off,
                // each with a toast.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist index and the group id picks the action.
        int index = menuItem.getItemId();
        // An item id of -1 carries no playlist index, so the menu item goes to the superclass.
        if (index == -1)
            return super.onContextItemSelected(menuItem);
        int group = menuItem.getGroupId();
        // Info opens the progress dialog (id 3); its onPrepareDialog starts the lookup for
        // pendingItem.
        if (group == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (group) {
            // Sound types 1 to 3 first pass the write-settings step, then the storage permission
            // step; both remember the request in pendingType and pendingTrack.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        saveRingtoneWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        saveRingtoneWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        saveRingtoneWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                    return true;
                }
                break;

            // Share builds the text with describeItem, falling back to the generic listening_to
            // text with the app name when it is empty.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String shareText = describeItem(item);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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

            // Download and play: a play PendingIntent carrying the index, playlist id, manager
            // prefix, title and a second PendingIntent that reloads the playlist is handed over
            // with the download. A bound cache service gets it through enqueueDownload; otherwise
            // a DOWNLOAD intent with AUTOPLAY true carries it to the service.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX", index);
                        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_MANAGER_PREFIX", Audio111325_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TITLE", title);
                        Intent loadIntent = Audio111325_PlaylistManager.createLoadIntent(this, "Audio111325_playlist.json");
                        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // When no PendingIntent can be made, an error toast ends the action before
                        // any download starts.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Download only: a bound service downloads directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY false is sent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling works only with a bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            // Both groups play the track.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service plays this list and index is its current
            // track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Restart from the beginning: the playing track is seeked to 0 and its saved cache
            // progress reset; for any other track only the cache progress is reset, which needs a
            // bound cache service. The rows are then redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getUri(index), 0);
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(index), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file, directly when bound or through a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Groups that reach here through break, even without acting, still report the choice as
        // handled.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio111325_activity_title);
        // The player bar is inflated into the stub; a failed inflate hides the stub.
        ViewStub viewstub = findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout;
            // onToolbarSwatchReady looks them up by R.id.music_controls.
            viewstub.setInflatedId(View.NO_ID);
            View view = viewstub.inflate();
            if (view == null)
                viewstub.setVisibility(View.GONE);
        }
        // Play, pause, prev, next and the two indicators all report to onClick.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = findViewById(R.id.next);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = findViewById(R.id.indicator_repeat);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // lookupPending records a track info lookup that was in progress when the state was saved.
        boolean lookupPending = false;
        if (appLabelRes == -1)
            appLabelRes = AppInfo.getLabelRes(this);
        // A recreated activity gets back the info dialog contents, the rejected stream uri, the
        // title and the refresh flags.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                lookupPending = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack, when present, is played once the service and playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        boolean expandable;
        // While the manager is not loading, an expandable list is loaded in the background, while a
        // fixed list is built right away from the resource arrays.
        if (!Audio111325_PlaylistManager.isLoading(this)) {
            // isExpandable looks at the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio111325_track_types, R.array.Audio111325_track_files);
            if (playlistExpandable) {
                // Expandable lists get the refresh action in the options menu.
                needRefreshAction = true;
                // A saved list may be up to one day old. 0 is passed instead when track info
                // is showing or pending.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || lookupPending)
                    maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio111325/playlist_562981_495624_111325";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio111325_track_files, R.array.Audio111325_track_titles, R.array.Audio111325_track_descriptions, R.array.Audio111325_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // A fixed playlist is ready at once and shown without waiting for the manager.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is loading only the expandable flags are recomputed (its broadcast
            // delivers the list); after recreation they come from the bundle.
            if (bundle == null) {
                expandable = Playlist.isExpandable(this, R.array.Audio111325_track_types, R.array.Audio111325_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            // An expansion already running gets its spinner back.
            if (Audio111325_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current display rotation is kept in lastRotationIndex.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotationIndex = display.getRotation();
        // Colors come from the theme until onToolbarSwatchReady passes a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates dialog 2 (track info) and dialog 3 (lookup progress); their content is filled in
        // onPrepareDialog each time they are shown.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag keeps a later state save from restoring the dialog.
                        Audio111325.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio111325.this.showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup task and forgets the item, so
                // onSaveInstanceState no longer records it; with no task running, the cancel does
                // nothing more.
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressdialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // share is pinned to the action bar when showShareAction is set, and removed otherwise.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; progress requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The time blink repeats until stopped, and would hold this activity.
        blinkTimer.stop();
        // A lookup still running is cancelled along with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Later callbacks then find no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean wasHandled = false;
        // Items not marked handled fall through to the superclass.
        switch (menuItem.getItemId()) {
            // The shuffle items set the mode without a toast but are not marked handled, so the
            // superclass still sees them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            // Repeat items act only with a playlist loaded.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;

            case R.id.share: {
                String description = "";
                // The share text prefers the service's now-playing text, skipped when it reads
                // no_track, then the current playlist item, then the generic label for appLabelRes.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (description.length() > 0)
                            description = description + " ";
                        description = description + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", description);
                startActivity(shareIntent);
                wasHandled = true;
                break;
            }

            // This item answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;

            // Refresh saves the scroll position, then asks the manager to expand the list again.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                wasHandled = true;
                break;

            // Stop sends the service's stop action when a service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                wasHandled = true;
                break;
        }
        if (!wasHandled) {
            if (super.onOptionsItemSelected(menuItem))
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are saved each time the screen is paused.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Refills dialog 2 from the trackInfo fields or, for dialog 3, starts the metadata lookup
        // for pendingItem.
        if (id == 2) {
            // Each section (artist, album, year, stream, description) shows its heading, divider
            // and text only when its field is non-empty, and is hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // An empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                boolean hasArtist = false;
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null) {
                    if (trackInfoArtist.length() > 0) hasArtist = true;
                }
                if (hasArtist) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = false;
                if (trackInfoAlbum != null) {
                    if (trackInfoAlbum.length() > 0) hasAlbum = true;
                }
                if (hasAlbum) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = false;
                if (trackInfoYear != null) {
                    if (trackInfoYear.length() > 0) hasYear = true;
                }
                if (hasYear) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = false;
                if (trackInfoShoutcast != null) {
                    if (trackInfoShoutcast.length() > 0) hasShoutcast = true;
                }
                if (hasShoutcast) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = false;
                if (trackInfoDescription != null) {
                    if (trackInfoDescription.length() > 0) hasDescription = true;
                }
                if (hasDescription) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so it runs after the new
                        // text is laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // No pending item: nothing to load, so Audio111325TrackInfoErrorRunnable is posted.
            AudioItem item = pendingItem;
            // Dialog 3 without a pending item has nothing to look up.
            if (item == null) {
                if (handler != null)
                    handler.post(new Audio111325TrackInfoErrorRunnable(this));
                return;
            }

            // Live streams fetch stream metadata unless their uri is in lastBadUrl; in that case
            // the dialog opens with no stream section.
            if (item.type.isLiveStream()) {
                String url = item.uri;
                if (isNewUrl(url)) {
                    pendingItem = item;
                    Audio111325StreamInfoListener streamInfoListener = new Audio111325StreamInfoListener(this, item);
                    StreamMetadataTask streamMetadataTask = new StreamMetadataTask(streamInfoListener);
                    // The task is kept in trackInfoTask so cancelling the progress dialog can stop
                    // it; its listener receives the result.
                    trackInfoTask = streamMetadataTask;
                    streamMetadataTask.execute(new String[]{url});
                    return;
                } else {
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
            }
            pendingItem = item;
            Audio111325TrackInfoCallback fileInfoListener = new Audio111325TrackInfoCallback(this, item);
            // Bundled assets are opened as file descriptors from the playlist folder; other items
            // are read from their uri by FileLoadTask.
            if (item.isAsset()) {
                AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileInfoListener);
                trackInfoTask = assetMetadataTask;
                try {
                    String fileName = item.uri;
                    // After a rotation the progress dialog is back before the playlist: its folder is named then.
                    String folder = playlist != null ? playlist.folder : "Audio111325/playlist_562981_495624_111325";
                    // The path joins folder and file name with a slash, or is the file name alone
                    // for a null or empty folder: folder F and uri a.mp3 give F/a.mp3.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                    assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingItem = null;
                    if (handler != null)
                        handler.post(new Audio111325ShowTrackInfoRunnable(this, item));
                    return;
                }
            }
            FileLoadTask fileLoadTask = new FileLoadTask(fileInfoListener);
            trackInfoTask = fileLoadTask;
            fileLoadTask.execute(new String[]{item.uri});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens; an
        // unexpected repeat mode leaves repeat off checked.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                MenuItem checkItem = getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        shuffleModeSubmenu.findItem(R.id.shuffle_mode_off) :
                        shuffleModeSubmenu.findItem(R.id.shuffle_mode_on);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int foundId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        foundId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        foundId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        foundId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem foundItem = repeatModeSubmenu.findItem(foundId);
                if (foundItem != null)
                    foundItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu types, and 3 (alarm) maps to setRingtone type 4. A
        // denial sets nothing.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrack, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrack, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrack, 4);
                break;
        }
        // The pending pair is cleared for every request code, granted or not, including codes
        // passed to the superclass.
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists returning to the screen, the manager's last status decides:
        // EXPANDED expands again, SAVED reloads the file with a one-day limit, anything else does
        // nothing. The ad refresh also runs only for expandable lists.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio111325_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks the instance as retained for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only when a lookup is pending, since onCreate treats its presence as an
        // interrupted lookup.
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // While the info dialog is up, the live scroll offset is read from its ScrollView and also
        // kept in trackInfoScrollY.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                bundle.putInt("TrackInfoScrollY", scrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds and registers for the visible lifetime of the screen, then refreshes the controls,
        // which show the no-track state while audioService is still null.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action binds with BIND_AUTO_CREATE; serviceBinding prevents a second bind
        // while the first is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when none is registered yet; all go through
        // the local broadcast manager, so only broadcasts sent inside the app reach them.
        if (audioReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentfilter);
        }
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written before the activity leaves the screen, unless the
        // manager is already saving or expanding.
        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding.
            if (!Audio111325_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        // A running cache reconciliation is cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whether the bind finished or is still pending; both flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped; refreshPlayerControls and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;
        // The refresh spinner is collapsed while the screen is hidden.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background other than -1 is kept and painted on the music controls bar; the foreground
        // color, with -1 meaning none, goes to applyToolbarTheme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearlayout = findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Assigned in the constructor; audioConnection is the one passed to bindService and
     * unbindService.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes over playlists that the manager loaded or expanded and reacts to its other outcomes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingPlaylist = true;
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the swap: the service counts as playing this list unless it is
                // missing or holds a different non-null list; a service with no list counts as
                // playing it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    isPlayingPlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The new list comes from the manager's static slot; the stored modes override
                // whatever it carries.
                Playlist newPlaylist = Audio111325_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved straight back through the manager.
                    savePlaylist();
                    // isPlayingPlaylist is true only with a service, so audioService is not null
                    // here.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }
                    refreshPlayerControls();
                    // A service paused on this list restarts the time blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    isPlayingPlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio111325_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }
                }
                // The spinner stops on any expansion result, even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111325.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
                // stopping the spinner.
                String errorMessage = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    switch (PlaylistStatus.valueOf(errorMessage)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the service's broadcasts to the controls; all of them are ignored unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.STATE");
                    intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the now-playing text and the pause button and resets the
                        // time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing refreshes the whole bar, which restarts the once-a-second
                        // progress chain.
                        case Playing:
                            refreshPlayerControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and starts the time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped resets the seek bar and time, shows play and blanks the title
                        // unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0.
                        int position = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; with the service stopped, any other text is
                    // replaced by an empty title unless the title is unset or reads no_track.
                    if (status == null || status.length() == 0) {
                        status = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    status = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(status);
                } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR".equals(action)) {
                    // An error message, when present, replaces the title.
                    String errorMessage = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with
     * what the service is playing, in the background. It reports whether any entry changed, and
     * onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads.
         */
        Audio111325 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean anyCacheChanged = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCachingEnabled();
                boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentPlayingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    anyCacheChanged = false;
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it between items.
                    for (int cacheIndex = 0; cacheIndex < numItems && !isCancelled(); cacheIndex++) {
                        AudioItem item = activity.playlist.getItem(cacheIndex);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentPlayingItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A file counts as present only when caching is enabled, the entry
                                // names a file and that file exists under getPath; with caching
                                // off, each downloaded entry is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getPath(cacheItem.fileName))).exists())
                                        cacheFileExists = true;
                                    if (!cacheFileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        anyCacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getPath(cacheItem.fileName))).exists())
                                        cacheFileExists = true;
                                    if (cacheFileExists)
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    anyCacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when auto download is on and
                                // the item can be cached and is no live stream; a PLAYING or
                                // STREAMING entry that is not the service's current item is set to
                                // STOPPED.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    anyCacheChanged = true;
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.updateStatus(url, cacheState);
                                anyCacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int numItems = activity.playlist.size();
                    anyCacheChanged = false;
                    for (int cacheIndex = 0; cacheIndex < numItems && !isCancelled(); cacheIndex++) {
                        AudioItem item = activity.playlist.getItem(cacheIndex);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getPath(cacheItem.fileName))).exists())
                                        cacheFileExists = true;
                                    if (cacheFileExists)
                                        continue;
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getPath(cacheItem.fileName))).exists())
                                        cacheFileExists = true;
                                    if (cacheFileExists)
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                }
                                anyCacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return new Boolean(anyCacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // Rows are redrawn only for a finished, uncancelled pass that changed something.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Forgets the running lookup and its item, as showTrackInfo does.
     */
    void clearTrackInfo() { trackInfoTask = null; pendingItem = null; }
    /**
     * The next info dialog then starts at the top.
     */
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog() { }
}
