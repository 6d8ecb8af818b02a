package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.app.Dialog;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The audio playlist screen of the Audio111301 tracks: the list, the player bar, the options menu
 * and the long-press menu of a row (track info, set as ringtone, notification or alarm sound,
 * share). The list comes through Audio111301_PlaylistManager, playback through AudioService. The
 * track info is fetched by the helpers Audio111301StreamInfoListener (stream),
 * Audio111301TrackInfoCallback (file or asset tags), Audio111301ShowTrackInfoRunnable (an asset
 * that cannot be opened) and Audio111301TrackInfoErrorRunnable (nothing left to fetch), which fill
 * the trackInfo fields and show the info dialog.
 */
public class Audio111301 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The same file name is used for load, save and expand.
     */
    private static final String PLAYLIST_FILENAME = "Audio111301_playlist.json";
    private static final String PLAYLIST_EXPAND_INTENT = Audio111301_PlaylistManager.getIntentPrefix() + "action.EXPAND";
    private static final String PLAYLIST_SAVE_INTENT = Audio111301_PlaylistManager.getIntentPrefix() + "action.SAVE";
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_PROGRESS_DIALOG = 3;
    /**
     * Groups 1 to 3 also serve as permission request codes in setRingtoneWithPermission and are
     * switched on in onRequestPermissionsResult.
     */
    private static final int PLAYLIST_ITEM_RINGTONE_MENU_GROUP = 1;
    private static final int PLAYLIST_ITEM_NOTIFICATION_MENU_GROUP = 2;
    private static final int PLAYLIST_ITEM_ALARM_MENU_GROUP = 3;
    private static final int PLAYLIST_ITEM_SHARE_MENU_GROUP = 4;
    private static final int PLAYLIST_ITEM_INFO_MENU_GROUP = 6;
    /**
     * The track info shown by TRACK_INFO_DIALOG, set by showTrackInfo,
     * Audio111301TrackInfoCallback and Audio111301ShowTrackInfoRunnable.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    AudioItem pendingItem;
    MetadataTask pendingTask;
    boolean showingTrackInfo;
    /**
     * The stream uri whose status page failed (Audio111301StreamInfoListener); its next info skips
     * the fetch.
     */
    volatile String lastBadUrl;
    int trackInfoScrollY;
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means unresolved; onCreate resolves it once.
     */
    int appLabelRes = -1;
    private AudioService audioService;
    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * -1 means no autoplay is pending.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio111301_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * True only when the service is bound and its list is this screen's list by isSameAs. The
     * controls, the prev and next buttons and every service broadcast are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up on every call because onStop clears the field. With the service
     * unbound or on another list, the controls fall back to idle: disabled, 0:00 and no_track.
     */
    private void updateControls() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when no title view exists yet, there is
                // no status text, or the status shows no_track. A title already set from a
                // broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                String currentTime = "0:00";
                int position = this.audioService.getPosition();
                // A position of -1 means unknown: the bar goes to 0 and the label shows 0:00. A
                // duration of -1 is handled the same way below.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                }
                this.setCurrentTimeText(currentTime);
                int duration = this.audioService.getDuration();
                String totalTime = "0:00";
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                }
                this.setTotalTimeText(totalTime);
                // The updater is started only while playing, and it stops re-posting once playback
                // stops.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean seekNow) {
                    // Only user drags seek, and only while the service plays this list. The label
                    // follows the drag in either case.
                    if (seekNow && Audio111301.this.audioService != null) {
                        if (Audio111301.this.isPlaylistPlaying()) {
                            Audio111301.this.audioService.seekTo(progress);
                        }
                        String timeString = TimeFormatter.format(progress);
                        Audio111301.this.setCurrentTimeText(timeString);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops blinking and forces the label visible, since a blink may have left it INVISIBLE.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The mode is set on both the local list and the service's list, and SHUFFLE reshuffles each.
     * It is stored under PLAYLIST_MODE, which getShuffleMode reads back. A toast appears only for
     * a non-empty message.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            // The service list gets its own shuffle unless hasSameOrder reports that it
            // shares ours. With no local list it is always shuffled.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(playlistMode);
        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so a getShuffleMode right after sees the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
        ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its setter rather than through the field
     * of its list. The value is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * With preferences present, the OFF default means valueOf always yields a value. The playlist
     * and service fallbacks are only reached when getPlayerPreferences returns null. A stored text
     * naming no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences preferences = this.getPlayerPreferences();
        Playlist.PlaylistMode playlistMode = null;
        if (preferences != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                return this.playlist.playlistMode;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaylistMode();
            }
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one,
    // keeping the currently playing track selected.
    private void showLoadedPlaylist(Playlist playlist) {
        // Nothing is reconciled until the service is bound and a new list exists. With no list in
        // the service yet, the new list is simply handed over below.
        if (this.audioService != null && playlist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                // If the service still plays the list shown until now, the index reconciliation is
                // skipped and the service just receives the new list.
                if (!current.matches((Object) this.playlist)) {
                    // If the service plays an unrelated list, the method returns and leaves that
                    // list in place. The new list is not handed over in this case.
                    if (!current.isSameAs(playlist)) {
                        return;
                    }
                    // The service list's current index is trusted only while it still points at
                    // the item the service reports as current. Otherwise the item is searched in
                    // the new list, first with indexOf and then by uri. With no current item the
                    // index becomes -1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // selection as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows drawn from it show what
                // the player is doing.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            // startTrack is reset to 0 at every point where a list is handed to the service.
            this.audioService.startTrack = 0;
        }
    }

    // Toggles the current time label while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio111301.this.currentTimeView != null) {
                if (Audio111301.this.timeBlinkVisible) {
                    Audio111301.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio111301.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio111301.this.timeBlinkVisible = !Audio111301.this.timeBlinkVisible;
            }
        }
    });

    /**
     * Re-posts itself on the seek bar every 1000 ms while the service is playing. It ends once
     * playback pauses or stops, or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio111301.this.audioService != null) {
                if (Audio111301.this.seekBar != null) {
                    String timeString = null;
                    int position = Audio111301.this.audioService.getPosition();
                    if (position != -1) {
                        Audio111301.this.seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        Audio111301.this.seekBar.setProgress(position);
                        timeString = "0:00";
                    }
                    Audio111301.this.setCurrentTimeText(timeString);
                    if (Audio111301.this.audioService.isPlaying()) {
                        Audio111301.this.seekBar.postDelayed(Audio111301.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void setCurrentTimeText(String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * One Toast instance is reused, so repeated taps update its text instead of stacking new
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Before API 23 there is no separate grant to check, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * From API 23 on, changing system sounds needs the write-settings grant, which only the system
     * settings screen gives. The pending type and track are kept so onActivityResult can resume
     * the action.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio111301.this.pendingRingtoneType = -1;
                        Audio111301.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri must name this app, or the settings screen opens for
                        // another package.
                        intent.setData(Uri.parse("package:com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom"));
                        Audio111301.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio111301.this.pendingRingtoneType = -1;
                        Audio111301.this.pendingTrackIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio111301.this.pendingRingtoneType = -1;
                Audio111301.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the settings screen in
        // requestWriteSettingsPermission, and the two must match. The result code is ignored;
        // whether the grant came through is checked directly with canWriteSettings.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Type and track are stored before anything is asked, because the answer arrives later: in
        // onRequestPermissionsResult, or after the rationale dialog.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // If the storage permission is not held yet, a rationale is shown first when the platform
        // asks for one, and then the permission is requested.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio111301.this.pendingRingtoneType = -1;
                                Audio111301.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The menu group is used as the request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio111301.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio111301.this.pendingRingtoneType);
                                break;
                            }
                            default: {
                                Audio111301.this.pendingRingtoneType = -1;
                                Audio111301.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio111301.this.pendingRingtoneType = -1;
                        Audio111301.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Each sound group is turned into the type value that setRingtone and
            // getRingtoneTypeName expect. Any other group sets nothing but still clears the
            // pending fields.
            switch (ringtoneType) {
                case PLAYLIST_ITEM_RINGTONE_MENU_GROUP: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PLAYLIST_ITEM_NOTIFICATION_MENU_GROUP: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PLAYLIST_ITEM_ALARM_MENU_GROUP: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, and callers switch on which. Back or a touch outside goes
     * to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancelClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okCancelClickListener).setNegativeButton(android.R.string.cancel, okCancelClickListener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. ringtoneType must be a
     * value getRingtoneTypeName accepts, because the error toasts call it and it throws on
     * anything else.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState)) {
            AudioItem selectedItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is done by SetRingtoneService with the item, its folder and the
                        // type. It reports back through the RINGTONE_SET or ERROR broadcasts.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * The list is handed over through the manager's static setter before the service starts, and
     * it is written to PLAYLIST_FILENAME. Results arrive as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_SAVE_INTENT, null, this, Audio111301_PlaylistManager.class);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio111301_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * maxAge is in milliseconds; it replaces the 0 of the manager's load intent. Results arrive as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = Audio111301_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Builds a list from the path and the stored modes and hands it to the manager with the ids of
     * four resource arrays. The non-expandable branch of onCreate uses the same path and arrays,
     * so keep both in step. The spinner runs until PLAYLIST_EXPANDED or an expand error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_EXPAND_INTENT, null, this.getApplicationContext(), Audio111301_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio111301/playlist_562981_495624_111301";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio111301_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILES_RES_ID", R.array.Audio111301_track_files);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio111301_track_titles);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio111301_track_descriptions);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio111301_track_types);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshing();
    }

    /**
     * Before the menu exists, startProgressWhenReady records the request and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void showRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * The first call creates the adapter; later calls swap the list into it. The scroll position
     * comes from the listIndex that savePlaybackState stored.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio111301));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // An AutoPlayTrack request from the starting intent is handled once and then cleared to
        // -1.
        if (this.playlist != null && this.audioService != null && this.autoPlayTrack >= 0) {
            boolean onThisList = this.playlist.isSameAs(this.audioService.getPlaylist());
            // By operator precedence this reads: stopped, or (paused and on another list). A
            // service that is playing, or paused on this very list, is not interrupted.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !onThisList) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
    }

    /**
     * The pending task and item are cleared first, so onSaveInstanceState does not store a fetch
     * that has finished. The dialog work is posted to the handler created with the activity, so it
     * runs there even when a task callback calls in.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        Audio111301.this.pendingTask = null;
        Audio111301.this.pendingItem = null;
        if (Audio111301.this.handler != null) {
            Audio111301.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio111301.this.removeDialog(TRACK_PROGRESS_DIALOG);
                    String metaString = "";
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Audio111301.this.trackInfoTitle = item.title;
                        // The stream title is added after a blank line. For example, title "Radio"
                        // and stream title "Live" give "Radio", an empty line, then "Live".
                        if (metadata.getSongTitle().length() > 0) {
                            Audio111301.this.trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        metaString = Audio111301.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio111301.this.getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + lineSeparator + Audio111301.this.getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + lineSeparator + Audio111301.this.getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + lineSeparator + Audio111301.this.getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    } else {
                        Audio111301.this.trackInfoTitle = item.title;
                    }
                    // Artist, album and year are always blank here, so those sections stay hidden.
                    Audio111301.this.trackInfoShoutcast = metaString;
                    Audio111301.this.trackInfoArtist = "";
                    Audio111301.this.trackInfoAlbum = "";
                    Audio111301.this.trackInfoYear = "";
                    Audio111301.this.trackInfoDescription = item.description;
                    Audio111301.this.trackInfoScrollY = 0;
                    Audio111301.this.showingTrackInfo = true;
                    Audio111301.this.showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * False for null and for the uri held in lastBadUrl. For such uris, onPrepareDialog skips
     * the stream fetch.
     */
    private boolean isNewUrl(String uri) {
        if (uri == null || uri.equals(Audio111301.this.lastBadUrl)) {
            return false;
        }
        return true;
    }

    /**
     * Example: title "Song", album "Best", artist "Band", no year and a shareable uri "u"
     * give "Song (Best, Band) u", wrapped in listening_to. Without a title only the uri is used. A
     * null item wraps an empty string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        title = result + album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title = result + artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title = result + year;
                    }
                    result = title + ")";
                } else {
                    result = title;
                }
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[]{result});
    }

    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * TRACK_INFO clears showingTrackInfo on OK and on cancel, so a recreated activity does not
     * treat it as open. Unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                this.trackInfoView = LayoutInflater.from((Context) this).inflate(R.layout.audio_track_info, null);
                AlertDialog infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio111301.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio111301.this.showingTrackInfo = false;
                    }
                }).create();
                return infoDialog;
            }
            case TRACK_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets its
                        // item.
                        if (Audio111301.this.pendingTask != null) {
                            Audio111301.this.pendingTask.cancel(true);
                            Audio111301.this.pendingTask = null;
                            Audio111301.this.pendingItem = null;
                            Audio111301.this.removeDialog(TRACK_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown, including when it comes back after recreation. A
     * restored pendingItem therefore starts its fetch again here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Each section (heading, line and text) is shown only when its field is non-empty
                // and hidden otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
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
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio111301.this.trackInfoScrollY);
                                    }
                                });
                            }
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
                            return;
                        }
                        return;
                    }
                }
                break;
            }
            case TRACK_PROGRESS_DIALOG: {
                // Without a pending item there is nothing to fetch (the fetch ended before the
                // dialog came back): Audio111301TrackInfoErrorRunnable removes the dialog on a
                // later pass of the handler and says the info could not be had.
                if (this.pendingItem == null) {
                    if (Audio111301.this.handler != null) {
                        Audio111301.this.handler.post(new Audio111301TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                final AudioItem item = this.pendingItem;
                // For live streams, metadata is read from the stream unless its uri is
                // lastBadUrl; in that case the info opens without metadata.
                // Audio111301StreamInfoListener passes the result to showTrackInfo (null when the
                // stream gave none, after keeping a failed uri in lastBadUrl).
                if (item.type.isLiveStream()) {
                    if (this.isNewUrl(item.uri)) {
                        Audio111301.this.pendingItem = item;
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Audio111301StreamInfoListener(this, item));
                        Audio111301.this.pendingTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{item.uri});
                    } else {
                        Audio111301.this.showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // A file's tags (artist, album, year) reach Audio111301TrackInfoCallback,
                    // which fills the fields and shows the info dialog.
                    Audio111301.this.pendingItem = item;
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(new Audio111301TrackInfoCallback(this, item));
                        Audio111301.this.pendingTask = assetMetadataTask;
                        try {
                            String assetPath = item.uri;
                            // Asset paths get the playlist's folder in front when one is set. For
                            // example, folder "a" and uri "b.mp3" give "a/b.mp3".
                            // After a rotation the progress dialog is back before the playlist: its folder is named then.
                            String folder = Audio111301.this.playlist != null ? Audio111301.this.playlist.folder : "Audio111301/playlist_562981_495624_111301";
                            if (!(folder == null || "".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetMetadataTask.execute(new AssetFileDescriptor[]{Audio111301.this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, Audio111301ShowTrackInfoRunnable
                            // still opens the info dialog with the item's own fields only.
                            e.printStackTrace();
                            Audio111301.this.pendingTask = null;
                            Audio111301.this.pendingItem = null;
                            if (Audio111301.this.handler != null) {
                                Audio111301.this.handler.post(new Audio111301ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileLoadTask fileLoadTask = new FileLoadTask(new Audio111301TrackInfoCallback(this, item));
                        Audio111301.this.pendingTask = fileLoadTask;
                        fileLoadTask.execute(new String[]{item.uri});
                    }
                }
            }
            break;
        }
    }

    @Override
    protected void setContentView() {
        setContentView((int) R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio111301_activity_title);

        ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);
            View layout = viewStub.inflate();
            if (layout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appLabelRes == -1) {
            this.appLabelRes = AppInfo.getLabelRes(this);
        }

        boolean restoringTrackInfo;
        // Restores the fields written by onSaveInstanceState. The keys must match there exactly,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item, like an open info dialog, forces maxAge 0 below.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no autoplay. The request is used by refreshPlaylistView or
            // onServiceConnected, whichever runs with both the list and the service present.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // If the manager is not initialized, an expandable list is loaded asynchronously from its
        // file, while a fixed list is built here at once from the resource arrays.
        if (!Audio111301_PlaylistManager.isLoading(this)) {

            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio111301_track_types, R.array.Audio111301_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    // 86400000 ms = 24 × 60 × 60 × 1000, so a saved list up to one day old is
                    // accepted. 0 is passed while track info is shown or pending.
                    maxAge = 86400000L;
                } else {
                    maxAge = 0;
                }
                this.loadPlaylist(maxAge);
            } else { // non-expandable playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio111301/playlist_562981_495624_111301";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio111301_track_files, R.array.Audio111301_track_titles, R.array.Audio111301_track_descriptions, R.array.Audio111301_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();

                this.refreshPlaylistView();
            }

        } else {
            // The flags are recomputed only on a fresh start, since after recreation they were
            // restored above. The spinner resumes if an expand is still running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio111301_track_types, R.array.Audio111301_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio111301_PlaylistManager.isExpanding(this)) {
                this.showRefreshing();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, bannerLayout);

        // -1 means no toolbar color yet, so the tints come from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // serviceBindRequested blocks a second bind before onServiceConnected sets serviceBound.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered only while null; onStop unregisters them and clears the fields
        // so the next onStart registers them again.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // With the service not yet connected this shows the idle state, and onServiceConnected
        // refreshes again.
        this.updateControls();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode playlistMode = this.getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry. Repeat falls back to
                // the off entry below.
                MenuItem checkedShuffleItem = subMenu.findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem checkedRepeatItem = subMenu.findItem(id);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only while a refresh action is needed. A spinner requested before
        // the menu existed starts here.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                handled = true;
                // The scroll position and current track are stored before the expand replaces the
                // list.
                this.savePlaybackState();
                this.expandPlaylist();
                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }

            case R.id.share: {
                handled = true;
                String trackText = "";
                // With no track in the service, the list's current item is described. Otherwise
                // the now-playing text is used, unless it is no_track, plus a shareable uri. An
                // empty result falls back to the app's display name.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = this.playlist.getCurrentItem();
                        trackText = this.describeTrack(trackItem);
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        trackText = this.getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                }
                if (trackText.length() == 0) {
                    trackText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appLabelRes)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackText);
                this.startActivity(intent);
                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }

        }

        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // The service always gets this screen's list before play, so the button plays this
            // list at its current index, or at 0 without a list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startTrack = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }

            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service is on this list it changes track. Otherwise only the local
                // selection moves and rows are redrawn; nothing starts playing.
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                // Same rule as prev: the service advances only when it is on this list, and
                // otherwise the selection moves with MANUAL as the reason.
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                Playlist.PlaylistMode playlistMode = this.getShuffleMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions come from rows without an adapter position and are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
    }

    /**
     * The selection is set before the service gets the list, so the list it receives already
     * points at the tapped track. Nothing is sent when the adapter has no item there or the
     * service is not bound.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startTrack = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            // If not bound yet, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls. Otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Item id is the position and group id is the action; onContextItemSelected relies on
        // both. The ringtone entry needs telephony.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(PLAYLIST_ITEM_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                    menu.add(PLAYLIST_ITEM_RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationMenuEnabled) {
                    menu.add(PLAYLIST_ITEM_NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmMenuEnabled) {
                    menu.add(PLAYLIST_ITEM_ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareMenuEnabled) {
                    menu.add(PLAYLIST_ITEM_SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Entries carry the track position as item id and the action as group id, as added in
        // onCreateItemContextMenu. An item id of -1 is passed to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case PLAYLIST_ITEM_RINGTONE_MENU_GROUP: {
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(PLAYLIST_ITEM_RINGTONE_MENU_GROUP, itemId);
                        } else {
                            this.requestWriteSettingsPermission(PLAYLIST_ITEM_RINGTONE_MENU_GROUP, itemId);
                        }
                    }
                    break;
                }

                case PLAYLIST_ITEM_NOTIFICATION_MENU_GROUP: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(PLAYLIST_ITEM_NOTIFICATION_MENU_GROUP, itemId);
                        } else {
                            this.requestWriteSettingsPermission(PLAYLIST_ITEM_NOTIFICATION_MENU_GROUP, itemId);
                        }
                    }
                    break;
                }

                case PLAYLIST_ITEM_ALARM_MENU_GROUP: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(PLAYLIST_ITEM_ALARM_MENU_GROUP, itemId);
                        } else {
                            this.requestWriteSettingsPermission(PLAYLIST_ITEM_ALARM_MENU_GROUP, itemId);
                        }
                    }
                    break;
                }

                case PLAYLIST_ITEM_INFO_MENU_GROUP: {
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(itemId);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            this.pendingItem = infoItem;
                            this.showDialog(TRACK_PROGRESS_DIALOG);
                        }
                    }
                    break;
                }

                case PLAYLIST_ITEM_SHARE_MENU_GROUP: {
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem shareItem = this.playlist.getItem(itemId);
                            if (shareItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                String shareText = this.describeTrack(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appLabelRes)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The request code is the context-menu group that setRingtoneWithPermission passed in, and
     * each group maps back to one sound type. The track comes from pendingTrackIndex. Both pending
     * fields are cleared after any result, including results for other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PLAYLIST_ITEM_RINGTONE_MENU_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PLAYLIST_ITEM_NOTIFICATION_MENU_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PLAYLIST_ITEM_ALARM_MENU_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and current track whenever the screen leaves the foreground.
        this.savePlaybackState();
    }

    /**
     * Writes to the activity's own preferences, not to the player preferences that hold the modes.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty or not yet laid out list, is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        preferencesEditor.putString("playerState", this.playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio111301_PlaylistManager.getStatus(this);
            // EXPANDED starts a fresh expand. SAVED reloads, accepting a file up to one day old.
            // Other statuses do nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is captured only while the info dialog is open. Otherwise no value
        // is written, and the restore defaults to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved here when the manager reports it unsaved.
        if (this.playlistExpandable && !Audio111301_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // Both flags are cleared so the next onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are cleared so the next lookups find the current layout.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // The time blink repeats until stopped, and would hold this activity.
        this.blinkTimer.stop();
        // The fetch is cancelled so its result does not try to open a dialog for this activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int foregroundColor) {
        // -1 means no header color, and the controls keep their background.
        if (headerColor != -1) {
            LinearLayout controlsLayout = this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(headerColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    private void applyThemeColors(int toolbarThemeColor) {
        // -1 asks for the icon color of the toolbar theme. Without that theme attribute,
        // activeTintColor keeps its previous value.
        if (toolbarThemeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarThemeColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeTintColor = toolbarThemeColor;
            }
        } else {
            this.activeTintColor = toolbarThemeColor;
        }

        // The inactive tint is derived from the active one through the theme, or equals it when
        // there is no theme. Shuffle and repeat start inactive, and their update methods switch
        // them later.
        this.inactiveTintColor = this.activeTintColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeTintColor);
        }
        ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTintColor);
        }

        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeTintColor);
        }

        imageView = this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeTintColor);
        }
    }

    /**
     * -1 means no ringtone request is pending. Type and track are always set together and cleared
     * together.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private int activeTintColor = 0xDFFFFFFF;
    private int inactiveTintColor = 0xDFFFFFFF;
    private boolean serviceBound = false;

    private boolean serviceBindRequested = false;
    private Toast toast = null;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder service) {
            // get() on the reference may yield null; each later step checks audioService before
            // using it.
            Audio111301.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio111301.this.serviceBound = true;
            Audio111301.this.updateControls();
            if (Audio111301.this.audioService != null) {
                if (Audio111301.this.isPlaylistPlaying()) {
                    // When reconnecting to a paused track of this list, the time label starts
                    // blinking again.
                    if (Audio111301.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio111301.this.blinkTimer != null) {
                        Audio111301.this.blinkTimer.start();
                    }
                }
            }
            // Autoplay runs here only if the list already exists. refreshPlaylistView handles the
            // same request when the list arrives after the service. Whichever of the two happens
            // last fires it, and the fields are reset so it fires once.
            if (Audio111301.this.playlist != null && Audio111301.this.audioService != null) {
                Playlist playlist = Audio111301.this.audioService.getPlaylist();
                // If the service already holds a non-empty list that is the same list, its
                // instance is adopted, so this screen shows the service's current index and state.
                // A different non-empty list is left playing untouched. A missing or empty one is
                // replaced with ours.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio111301.this.playlist.isSameAs(playlist)) {
                        Audio111301.this.playlist = playlist;
                        Audio111301.this.audioService.startTrack = 0;
                        Audio111301.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio111301.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio111301.this.audioService.setPlaylist(Audio111301.this.playlist);
                    Audio111301.this.audioService.startTrack = 0;
                    Audio111301.this.audioService.setAutoPlay(false);
                }
                if (Audio111301.this.autoPlayTrack >= 0) {
                    Audio111301.this.playTrack(Audio111301.this.autoPlayTrack);
                    Audio111301.this.autoPlayTrack = -1;
                }
            }
            Audio111301.this.updateShuffleIcon(Audio111301.this.getShuffleMode());
            Audio111301.this.updateRepeatIcon(Audio111301.this.getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            Audio111301.this.serviceBound = false;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is on this list, so another screen's
            // playback does not touch these controls.
            if (!Audio111301.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, a status other than no_track is
                // blanked instead of taking the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio111301.this.getString(R.string.no_track);
                } else if (Audio111301.this.audioService != null) {
                    if (Audio111301.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio111301.this.statusText != null && !Audio111301.this.statusText.equals(Audio111301.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                Audio111301.this.setTrackTitle(nowPlayingText);

            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.STATE");
                intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        if (Audio111301.this.audioService != null) {
                            String nowPlayingText;
                            nowPlayingText = Audio111301.this.audioService.getNowPlayingText();
                            Audio111301.this.setTrackTitle(nowPlayingText);
                        }
                        // Preparing already counts as playing for the buttons.
                        Audio111301.this.updatePlayPauseButtons(true);
                        Audio111301.this.stopBlinking();
                        if (Audio111301.this.seekBar != null) {
                            Audio111301.this.seekBar.setProgress(0);
                        }
                        Audio111301.this.setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        Audio111301.this.resetSeekBar();
                        Audio111301.this.updatePlayPauseButtons(false);
                        Audio111301.this.stopBlinking();
                        if (Audio111301.this.statusText != null && !Audio111301.this.statusText.equals(Audio111301.this.getString(R.string.no_track))) {
                            Audio111301.this.setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        Audio111301.this.updateControls();
                        Audio111301.this.updatePlayPauseButtons(true);
                        Audio111301.this.stopBlinking();
                        break;
                    }

                    case Paused: {
                        // Only Paused starts the blink; Preparing, Stopped and Playing end it
                        // through stopBlinking.
                        Audio111301.this.updatePlayPauseButtons(false);
                        if (Audio111301.this.blinkTimer != null) {
                            Audio111301.this.blinkTimer.start();
                        }
                        break;
                    }

                }

                // Rows are redrawn after every state change so the per-row indicators follow the
                // player.
                RecyclerView.Adapter adapter = Audio111301.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio111301.this.seekBar != null) {
                    // A missing extra is treated as position 0.
                    int position = intent.getIntExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.SEEK_POSITION", 0);
                    Audio111301.this.seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    Audio111301.this.setCurrentTimeText(timeString);
                }

            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update on track change

            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio111301.this.setTrackTitle(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean handOverToService = false;

            if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag is computed before this.playlist is replaced, because isSameAs has to
                // compare the service's list with the list shown until now. After the swap it
                // would compare against the new list instead. A service holding no list at all
                // also counts, so the freshly loaded list is handed to it.
                handOverToService = Audio111301.this.audioService != null &&
                        (Audio111301.this.audioService.getPlaylist() == null ||
                                Audio111301.this.audioService.getPlaylist().isSameAs(Audio111301.this.playlist));
                // Repeat and shuffle are read before the swap and then forced onto the loaded
                // list. This makes the stored preferences win over whatever modes the saved file
                // carried.
                Playlist.RepeatMode repeatMode = Audio111301.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio111301.this.getShuffleMode();
                Playlist playlist = Audio111301_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio111301.this.playlist = playlist;
                    Audio111301.this.playlist.repeatMode = repeatMode;
                    Audio111301.this.playlist.playlistMode = shuffleMode;
                    Audio111301.this.showLoadedPlaylist(Audio111301.this.playlist);
                    Audio111301.this.refreshPlaylistView();
                    Audio111301.this.updateShuffleIcon(Audio111301.this.getShuffleMode());
                    Audio111301.this.updateRepeatIcon(Audio111301.this.getRepeatMode());
                    // A loaded list is written back at once. After an expand the manager saves the
                    // list itself, as expandPlaylist asks through SAVE_AFTER_EXPANDING.
                    Audio111301.this.savePlaylist();
                    if (handOverToService) {
                        Audio111301.this.audioService.setPlaylist(Audio111301.this.playlist);
                        Audio111301.this.audioService.startTrack = 0;
                    }
                    Audio111301.this.updateControls();
                    if (Audio111301.this.audioService != null) {
                        if (Audio111301.this.isPlaylistPlaying()) {
                            if (Audio111301.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio111301.this.blinkTimer != null) {
                                Audio111301.this.blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                // The result comes back as PLAYLIST_EXPANDED or ERROR.
                Audio111301.this.expandPlaylist();

            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                handOverToService = Audio111301.this.audioService != null &&
                        (Audio111301.this.audioService.getPlaylist() == null ||
                                Audio111301.this.audioService.getPlaylist().isSameAs(Audio111301.this.playlist));
                Playlist.RepeatMode repeatMode = Audio111301.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio111301.this.getShuffleMode();
                Playlist playlist = Audio111301_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio111301.this.playlist = playlist;
                    Audio111301.this.playlist.repeatMode = repeatMode;
                    Audio111301.this.playlist.playlistMode = shuffleMode;
                    Audio111301.this.showLoadedPlaylist(Audio111301.this.playlist);
                    Audio111301.this.refreshPlaylistView();
                    Audio111301.this.updateShuffleIcon(Audio111301.this.getShuffleMode());
                    Audio111301.this.updateRepeatIcon(Audio111301.this.getRepeatMode());
                    if (handOverToService) {
                        Audio111301.this.audioService.setPlaylist(Audio111301.this.playlist);
                        Audio111301.this.audioService.startTrack = 0;
                    }
                }
                // The spinner is hidden even when the manager delivered no playlist, so an expand
                // that produced nothing does not leave it running.
                Audio111301.this.hideRefreshing();

            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved

            } else if ("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.Audio111301.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status text names no PlaylistStatus constant. Only an
                    // expand error stops the spinner; load and save errors leave the screen as it
                    // is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio111301.this.hideRefreshing();
                            break;
                        }

                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                    }
                }
            }
        }
    }

}
