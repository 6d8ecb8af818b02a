/*
 * Runs the same checks against every screen's playlist manager, found by appending
 * "_PlaylistManager" to each class in MainActivity.SCREENS. Each test creates the manager service,
 * listens locally for its PLAYLIST_EXPANDED and ERROR broadcasts, and seeds an empty playlist
 * through the static setCurrentPlaylist before any EXPAND is handled. expand builds the EXPAND
 * intent with the screen's four track arrays, calls onHandleIntent directly by reflection, then
 * idles the main looper so posted work runs. Action, broadcast and extra names are all built from
 * P, the screen's simple name and fixed suffixes.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The EXPAND that each screen sends on Refresh, run on each screen's playlist manager. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Package prefix shared by every action, broadcast and extra name below.
     */
    private static final String P = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.";

    /**
     * The screen's simple name labels each parameter set, so a failing run names its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> managers() throws Exception {
        List<Object[]> managers = new ArrayList<>();
        for (Class<?> screen : MainActivity.SCREENS) {
            // Pairs the manager class with the screen's simple name, which then drives the folder,
            // array and action names.
            managers.add(new Object[] {Class.forName(screen.getName() + "_PlaylistManager"), screen.getSimpleName()});
        }
        return managers;
    }

    private final Class<? extends IntentService> type;
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private IntentService manager;
    private String folder;

    public PlaylistManagersTest(Class<? extends IntentService> type, String name) {
        this.type = type;
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        manager = Robolectric.buildService(type).create().get();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_EXPANDED", "ERROR"}) {
            // For a screen named "Audio111290" this gives P +
            // "Audio111290.PlaylistManager.broadcast.PLAYLIST_EXPANDED", and likewise for ERROR.
            filter.addAction(P + name + ".PlaylistManager.broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The empty list the screen gives its manager before it asks for an expansion
        folder = name + "/playlist_562981_495624_" + name.substring(5);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = folder;
        // setCurrentPlaylist is static, so it is invoked with a null receiver.
        type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, builder.build());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent action(String action) {
        // The explicit class makes the intent address this manager directly.
        return new Intent(P + name + ".PlaylistManager.action." + action, null, app, type);
    }

    private int array(String part) {
        // Looks up arrays by name, e.g. "Audio111290_track_titles", since each screen has its own
        // R ids.
        return app.getResources().getIdentifier(name + "_track_" + part, "array", app.getPackageName());
    }

    private void expand() throws Exception {
        Intent intent = action("EXPAND").putExtra(P + "PlaylistManager.extra.FILENAME", "");
        for (String part : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TYPES"}) {
            // "TYPES" becomes the key "TRACK_TYPES_RES_ID" while its array is looked up as
            // "types"; the other three keep their names, e.g. "FILES_RES_ID" with array "files".
            intent.putExtra(P + "PlaylistManager.extra." + part.replace("TYPES", "TRACK_TYPES") + "_RES_ID",
                    array(part.toLowerCase()));
        }
        // onHandleIntent is protected, so it is made accessible and run synchronously on the test
        // thread rather than on the service's worker.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        // Idling runs what was posted to the main thread, such as local broadcast delivery, before
        // the assertions look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Download-then-play asks for the list by id; the player plays it once the manager has built it. */
    @Test
    public void playerWaitingForTheListPlaysTheExpandedOne() throws Exception {
        // Every source reports Host.TONE_MILLIS as its duration with no preparation delay, so the
        // player can prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.TONE_MILLIS, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // The player gets track 1, a playlist id equal to folder, and a pending intent for the
        // manager's LOAD action to ask for that list.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", folder)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, action("LOAD"), PendingIntent.FLAG_IMMUTABLE));
        // Play is started before expansion, so the list the player needs does not exist yet.
        player.withIntent(play).startCommand(0, 1);
        expand();
        assertEquals(P + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertTrue(player.get().isPlaying());
        // Track 1's title from the screen's array shows the expanded list, not the empty seed, is
        // the one playing.
        assertEquals(app.getResources().getStringArray(array("titles"))[1], player.get().getCurrentItem().title);
        player.destroy();
    }

    @Test
    public void expansionAfterACancelIsOnlyReportedCancelled() throws Exception {
        // The cancel goes through onStartCommand rather than onHandleIntent, so it takes effect
        // before the later EXPAND is handled.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        expand();
        assertEquals(1, broadcasts.size());
        // A cancelled expansion yields exactly one broadcast with STATUS "CANCELLED_EXPANDING" and
        // no PLAYLIST_EXPANDED.
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }
}
