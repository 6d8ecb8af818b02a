/*
 * Drives AudioService directly through a ServiceController, building every action, extra and
 * broadcast name from the prefix P. Broadcasts are caught through LocalBroadcastManager and kept
 * in arrival order, and last() reads an extra from the latest matching one. The media shadow gives
 * every source a length of DURATION ms, so idling the main looper by DURATION plays a track to its
 * end. Each test hands the service a Playlist, sends actions, and checks the service state, the
 * broadcasts and the playlist index.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioService with the intents the audio screens send (their own action and extra strings)
 * and reads back what their AudioServiceReceiver gets.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by every action, extra and broadcast name used below.
     */
    private static final String P = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.";
    /**
     * Path given to built playlists and sent as PLAYLIST_ID; the load test expects the loaded
     * list's id to equal it.
     */
    private static final String PATH = "Audio111290/playlist_562981_495624_111290";
    /**
     * Length every data source reports, so idle(DURATION) finishes exactly one track.
     */
    private static final int DURATION = 1000;

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Kept in a field so tearDown can unregister this same instance; it appends in arrival order,
     * which is what last() relies on.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Bound as onStart of every screen binds it.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The service is reached through the binder that onBind returns, as a binding screen
        // reaches it, rather than through controller.get().
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private Playlist audio111290() {
        // The list is built from four parallel resource arrays (files, titles, descriptions,
        // types). The asserts rely on track 0 being titled "Low telolet" and track 1 "Mid
        // telolet".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = PATH;
        return builder.fromResources(app, R.array.Audio111290_track_files, R.array.Audio111290_track_titles,
                R.array.Audio111290_track_descriptions, R.array.Audio111290_track_types).build();
    }

    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Pause, stop, next and previous are sent with no extras; only play carries a track index
        // and a player type.
        if (trackIndex != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", (int) trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        // Runs onStartCommand with flags 0 and startId 1, then idle(0) runs whatever the service
        // posted without moving the clock.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private static void idle(int ms) {
        // Advances the paused main looper's clock and runs every task that falls due in that time;
        // this is how a track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The extra of the last broadcast with this action (null when there was none). */
    private String last(String name, String extra) {
        // Later matches overwrite earlier ones, so the last broadcast wins. A null extra yields ""
        // just to show the broadcast happened, so last("TRACK_CHANGED", null) is "" after a change
        // and null when none was recorded.
        String value = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                value = extra == null ? "" : String.valueOf(intent.getExtras().get(P + "extra." + extra));
            }
        }
        return value;
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        Playlist playlist = audio111290();
        service.setPlaylist(playlist);
        // Playing with index -1 still starts track 0, as the asserts below show.
        send(service.getPlayAction(), -1);
        assertEquals(P + "audio.action.PLAY", service.getPlayAction());
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
        assertEquals("Low telolet", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("", last("TRACK_CHANGED", null));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(DURATION, service.getDuration());

        send(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        assertEquals("Paused", last("STATE_CHANGED", "STATE"));
        service.seekTo(400);
        // seekTo posts its POSITION_CHANGED broadcast, so the looper is idled before it is read.
        idle(0);
        assertEquals("400", last("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(400, service.getPosition());

        // Play on the paused track resumes it where it was.
        broadcasts.clear();
        // The list was cleared first, so a null TRACK_CHANGED proves that resuming kept the same
        // track.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertNull(last("TRACK_CHANGED", null));
        assertEquals(400, service.getPosition());

        send(service.getStopAction(), null);
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // After a stop, both position and duration report -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void movesBetweenTracksByTheModes() {
        Playlist playlist = audio111290();
        service.setPlaylist(playlist);
        // Traced: play 1, next → 2, previous → 1. With ONE_TRACK, finishing stays on 1. With OFF,
        // 1 → 2, then finishing 2 stops with no current item, so 2 is the last track. With
        // ALL_TRACKS, finishing 2 wraps to 0.
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), null);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), null);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Mid telolet", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(DURATION);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(DURATION);
        assertEquals(2, playlist.getCurrentIndex());
        idle(DURATION);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        idle(DURATION);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Shuffle: the tracks follow the playlist's own shuffled order.
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        // The expected order is taken by stepping the playlist by hand four times, then the index
        // is restored so the service's automatic advances retrace it. This relies on next
        // following the order fixed by shuffle().
        int start = playlist.getCurrentIndex();
        int[] expected = new int[4];
        for (int i = 0; i < expected.length; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            expected[i] = playlist.getCurrentIndex();
        }
        playlist.setCurrentIndex(start);
        for (int index : expected) {
            idle(DURATION);
            assertSame(playlist.getItem(index), service.getCurrentItem());
        }
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        // One ASSET track, "missing.wav", which cannot be opened; the play must leave the service
        // stopped and broadcast audio_service_cannot_play with the title "Missing".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PATH, "broken");
        Playlist playlist = builder.addTracks(new String[] {"missing.wav"}, new String[] {"Missing"},
                new String[] {""}, new String[] {"ASSET"}).build();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.audio_service_cannot_play, "Missing"), last("ERROR", "ERROR_MESSAGE"));
    }

    /** Download-then-play: the list named in the request is loaded by its manager, then played. */
    @Test
    public void playsATrackOfAListItLoadsFirst() throws Exception {
        // The list is saved first so that its manager has a file to load. The play intent names
        // the list, the manager prefix and a title, and carries a PendingIntent to the load
        // intent. With no playlist set, the service fires that intent and stays without a list
        // until the manager answers.
        new Playlist.PlaylistStore(audio111290()).save(app, "Audio111290_playlist.json");
        Intent load = Audio111290_PlaylistManager.createLoadIntent(app, "Audio111290_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", PATH);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio111290_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.TITLE", "High telolet");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        idle(0);
        assertNull(service.getPlaylist());

        final Intent fired = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), fired.getAction());
        final Audio111290_PlaylistManager manager =
                Robolectric.buildService(Audio111290_PlaylistManager.class, fired).create().get();
        // onHandleIntent runs on its own thread, as an IntentService worker would, and is joined
        // before idle(0) delivers its result on the main looper.
        Thread worker = new Thread(() -> manager.onHandleIntent(fired));
        worker.start();
        worker.join();
        idle(0);
        // The loaded list must be playing track 2, with the TITLE extra as its now-playing text.
        assertEquals(PATH, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("High telolet", service.getNowPlayingText());
    }

    /** A manager's fresh copy of the list the service plays replaces it, on the same track. */
    @Test
    public void takesUpANewCopyOfItsList() throws Exception {
        Playlist playlist = audio111290();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        final Playlist copy = audio111290();
        // onPlaylistLoaded is static and called off the main thread; after idle(0) the service
        // must play the copy, which takes the old index 1 and the repeat mode ALL_TRACKS while
        // playback continues.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(copy));
        worker.start();
        worker.join();
        idle(0);
        assertSame(copy, service.getPlaylist());
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertTrue(service.isPlaying());
    }
}
