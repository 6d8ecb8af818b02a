/*
 * Keeps one MediaPlayer for the current item of the held Playlist and turns every change of state,
 * title, seek position and track into a local broadcast, so screens learn of playback only through
 * receivers and the bound getters. Start intents reach onStartCommand and go through play or
 * startItem. Each new track releases the old player, opens the asset or uri, and starts only in
 * onPrepared. setState keeps the state field and the list's playerState equal. Lists loaded on
 * playlist-manager worker threads reach takeUp through the static instance and a post to the main
 * looper, so they are handled on the main thread like onStartCommand.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer. The audio screens bind it (onBind hands them the
 * service itself), give it their Playlist, and drive it with start intents: the play, pause, stop,
 * previous and next actions. Every change goes out as a local broadcast (category DEFAULT):
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 *
 * A play request may name a list the service does not hold (download-then-play, fired by the cache
 * service after the screen may have gone): the service then fires the list's load intent and plays
 * the track once the playlist manager hands the loaded list to onPlaylistLoaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is also the state before any
     * track has been loaded.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name here is built from this prefix, so senders and
     * receivers must build the same strings.
     */
    private static final String PREFIX = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The running service, for the playlist managers' static hand-over (null when none runs). */
    private static volatile AudioService instance;

    /** The player type of the last play request, echoed in STATE_CHANGED (the screens send 0). */
    public int playerType;
    /** Where (ms) the next track starts; used once, then back to 0 (the screens write 0). */
    public int startTrack;

    /**
     * The list that the actions and getters work on; setPlaylist or takeUp replace it, and
     * setState keeps its playerState current.
     */
    private Playlist playlist;
    /**
     * The item loaded in player, or null after stopPlayback; play compares against it to tell a
     * resume from a new track.
     */
    private AudioItem currentItem;
    /**
     * Starts empty, so the empty text sent by stopPlayback makes no broadcast when nothing has
     * played yet.
     */
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * Set only by onPrepared and cleared by releasePlayer; hasTrack reads it, so position,
     * duration and seeks wait for a prepared player.
     */
    private boolean prepared;
    /** Play awaitedIndex as soon as the list with awaitedPlaylistId is held. */
    private boolean autoPlay;
    /**
     * isPlaylist matches it against both the id and the ownerClassName of an arriving list.
     */
    private String awaitedPlaylistId;
    /**
     * -1 means the list's current track, or the first of its play order, as in play.
     */
    private int awaitedIndex;

    /**
     * Called by a playlist manager on its worker thread after a fresh load: a running service takes
     * up the list when it waits for it or holds an older copy of it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /**
     * Called by a playlist manager on its worker thread after an expansion, with the list as it was
     * before (the screens' templates have no tracks, so there is usually nothing to take up).
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    /**
     * Hands the list to the main thread because takeUp changes fields and the player that the main
     * thread uses. instance is read again inside the Runnable because the service may be destroyed
     * between the post and the run.
     */
    private static void offer(final Playlist list) {
        if (list == null || instance == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.takeUp(list);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static offer calls can reach this service; the field is volatile
        // because worker threads read it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only when it still points here, so a newer instance created meanwhile stays
        // reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            // STOP also ends the service, since a started service otherwise keeps running after
            // its clients unbind.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Ignored without a non-empty list; startItem always reloads, even the same item,
            // unlike play, which would resume it.
            if (playlist != null && playlist.size() != 0) {
                playlist.previous();
                startItem(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() != 0) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                startItem(playlist.getCurrentItem());
            }
        }
        // Not sticky: after the process is killed the service is not recreated, so no playback
        // restarts on its own.
        return START_NOT_STICKY;
    }

    /** PLAY: the track at TRACK_INDEX of the held list, or of the list named by PLAYLIST_ID once loaded. */
    private void onPlayRequest(Intent intent) {
        // Recorded before the branch, so a start delayed by a list load also reports this type in
        // STATE_CHANGED.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Waits only when the intent can load the list and the held list is a different one.
        // Otherwise it plays at once, which reports an error when no list is held.
        if (playlistId != null && loadIntent != null && !isPlaylist(playlist, playlistId)) {
            awaitedPlaylistId = playlistId;
            awaitedIndex = index;
            autoPlay = true;
            try {
                // The loaded list comes back through onPlaylistLoaded, offer and takeUp, which
                // calls setPlaylist and so play(awaitedIndex).
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent means the list will never arrive, so the wait is
                // dropped.
                autoPlay = false;
                sendError(getString(R.string.audio_service_no_playlist));
            }
            return;
        }
        play(index);
    }

    /** The list has this id (111299 names its list by the owner activity's class name). */
    private static boolean isPlaylist(Playlist list, String playlistId) {
        // Example: a list with id "a" and ownerClassName "Audio111299" matches either string; a
        // null list or a null id never matches.
        return list != null && playlistId != null
                && (playlistId.equals(list.id) || playlistId.equals(list.ownerClassName));
    }

    /** Plays the track at the index (-1: the current one, or the first of the play order). */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.audio_service_no_playlist));
            return;
        }
        // Example: index 2 of a five-track list selects that track. -1 keeps the current index, or
        // advances to the first track when there is no current index (-1).
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        AudioItem item = playlist.getCurrentItem();
        // A stopped service has a null player, so after STOP the same track loads again instead of
        // resuming.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            // The track is already loaded: a paused one resumes, a playing one goes on.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startItem(item);
    }

    /** Loads the item into a new player, which starts when prepared (onPrepared). */
    private void startItem(AudioItem item) {
        // The old player is released first, so only one MediaPlayer exists at a time; a null item,
        // with no current track, ends playback.
        releasePlayer();
        currentItem = item;
        if (item == null) {
            stopPlayback();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets sit under the list's folder when it has one: folder "sounds" and uri
                // "a.mp3" open "sounds/a.mp3".
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The player does not need the descriptor after setDataSource returns, so it is
                // closed here.
                descriptor.close();
            } else {
                // A local file path, or the URL of a remote file or live stream.
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // failed releases the half-set player and broadcasts an error naming the track.
            failed();
            return;
        }
        // Asynchronous, so network streams do not block the main thread; onPrepared or onError
        // follows.
        player.prepareAsync();
        setState(PlaybackState.Preparing);
        // Falls back to the uri when the item has no title.
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Example: startTrack 30000 starts the track 30 s in; the value is reset so later tracks
        // start at 0.
        prepared = true;
        if (startTrack > 0) {
            mediaPlayer.seekTo(startTrack);
        }
        startTrack = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** The end of a track: the next one by the list's repeat and shuffle modes, or the end of playback. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist == null) {
            stopPlayback();
            return;
        }
        // COMPLETED, unlike MANUAL, lets the list decide; a null current item afterwards ends both
        // playback and the service.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        AudioItem next = playlist.getCurrentItem();
        if (next == null) {
            stopPlayback();
            stopSelf();
        } else {
            startItem(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        failed();
        return true;
    }

    /** The current track cannot be played: playback stops, then the screens get the message. */
    private void failed() {
        // The title is read before stopPlayback clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        stopPlayback();
        sendError(getString(R.string.audio_service_cannot_play, title));
    }

    private void pause() {
        // Playing is set only after a started player, so player is non-null here; PAUSE in any
        // other state is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        // Skips a repeated STATE_CHANGED when playback is already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        setNowPlayingText("");
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so hasTrack stays false until the next onPrepared.
        prepared = false;
    }

    /** Takes up a list from a playlist manager (main thread): the awaited list, or a new copy of the held one. */
    private void takeUp(Playlist list) {
        // Empty lists and the very object already held are ignored.
        if (list.size() == 0 || list == playlist) {
            return;
        }
        // The awaited list replaces the held one and starts the awaited track through setPlaylist.
        if (autoPlay && isPlaylist(list, awaitedPlaylistId)) {
            setPlaylist(list);
        } else if (list.isSameAs(playlist)) {
            // The new copy goes on from the track that plays, in the modes of the held copy.
            list.playlistMode = playlist.playlistMode;
            list.repeatMode = playlist.repeatMode;
            list.playerState = state;
            // The playing track is found in the new copy by its uri; with no track loaded, the old
            // index carries over.
            list.setCurrentIndex(currentItem != null ? list.indexOfUri(currentItem.uri)
                    : playlist.getCurrentIndex());
            playlist = list;
        }
    }

    /**
     * The only place where state changes, so the list's playerState and STATE_CHANGED follow every
     * change.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        // The state goes out by enum name, for example "Playing".
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Sends only on a change, so repeated calls with the same title stay quiet.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
            broadcast(intent);
        }
    }

    private void sendError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // An intent that carries a category matches only filters that list it, so receivers must
        // declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the list (the track playing goes on); plays the awaited track when this is the awaited list. */
    public void setPlaylist(Playlist list) {
        playlist = list;
        // Only a non-empty awaited list triggers play, and autoPlay is cleared first so the
        // awaited track plays once.
        if (autoPlay && isPlaylist(list, awaitedPlaylistId) && list.size() != 0) {
            autoPlay = false;
            play(awaitedIndex);
        }
    }

    /** False drops a play that waits for its list to load (a screen has taken over). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track, "" when none. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** A track is prepared, so its position and duration are known. */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track comes from the network rather than the app or a local file. */
    public boolean isStreaming() {
        // URLUtil counts only http and https uris as network uris.
        return currentItem != null && URLUtil.isNetworkUrl(currentItem.uri);
    }

    /** Ms, -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Ms, -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Seeks before preparation are dropped, with no broadcast.
        if (hasTrack()) {
            player.seekTo(ms);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF here and SEQUENTIAL below are what is reported while no list is held.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a list, the mode is not kept anywhere.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * The action strings are private; these getters let callers build start intents that
     * onStartCommand recognises.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
