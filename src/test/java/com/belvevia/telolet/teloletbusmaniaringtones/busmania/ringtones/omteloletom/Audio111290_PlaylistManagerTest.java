/*
 * Each test creates the service with Robolectric and calls onHandleIntent directly on the test
 * thread, then idles the main looper so local broadcasts reach a receiver that records them in
 * order. The tests check the status the manager stores, read back through readStatus, and the
 * suffix of the latest broadcast's action. The current playlist is static, so setUp clears it
 * before each test. Every action intent carries the file name under the EXTRA prefix.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Drives Audio111290_PlaylistManager with the intents Audio111290 sends, and reads what it acts on. */
@RunWith(RobolectricTestRunner.class)
public class Audio111290_PlaylistManagerTest {

    /**
     * Package prefix from which the extras key prefix is built.
     */
    private static final String P = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio111290_playlist.json";

    private Audio111290_PlaylistManager manager;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Cleared because the static playlist would otherwise carry over from an earlier test.
        Audio111290_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio111290_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // Each action is the manager's prefix plus "broadcast." and a name, and the filter
            // receives only the names listed here.
            filter.addAction(Audio111290_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // An intent matches when all of its categories are in the filter, so this lets broadcasts
        // carrying the default category through and still accepts those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Delivery order is kept, so index 0 is the first broadcast of the test.
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void handle(Intent intent) {
        // The direct call runs the work synchronously; the idle then delivers the broadcasts,
        // which LocalBroadcastManager posts to the main thread.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(String name) {
        // An explicit intent for the manager class, whose action is the prefix plus "action." and
        // the name.
        Intent intent = new Intent(Audio111290_PlaylistManager.getActionPrefix() + "action." + name, null,
                manager, Audio111290_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    /** The LOAD that Audio111290.loadPlaylist sends (a saved list is good for a day). */
    private Intent activityLoad() {
        // 86400000 ms is 24 hours.
        return action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    /** The EXPAND of Audio111290.expandPlaylist, with its empty template as the current playlist. */
    private Intent activityExpand() {
        // An empty template with a path and automatic load mode becomes the current playlist;
        // EXPAND fills it from the four arrays and then saves it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(manager);
        builder.path = PlaylistTest.PATH;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        Audio111290_PlaylistManager.setCurrentPlaylist(builder.build());
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio111290_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio111290_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio111290_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio111290_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String last() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Keeps the part after the last dot, so an action ending in "broadcast.PLAYLIST_SAVED"
        // gives "PLAYLIST_SAVED".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private void writeFile(String text) throws Exception {
        // Writes to the app's private file of the same name the manager reads; MODE_PRIVATE
        // replaces any earlier content.
        FileOutputStream out = manager.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void loadWithoutAUsableFileAsksTheScreenToExpand() throws Exception {
        // With no file yet the status is NOT_FOUND, and the one broadcast carries the status name
        // and the file name.
        handle(Audio111290_PlaylistManager.createLoadIntent(manager, FILE));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio111290_PlaylistManager.readStatus(manager));
        assertEquals("PLAYLIST_NOT_LOADED", last());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));

        // A timestamp two days old is past the one-day maximum age, so the file is STALE.
        writeFile("{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L) + ",\"tracks\":[]}");
        handle(activityLoad());
        assertEquals(PlaylistStatus.STALE, Audio111290_PlaylistManager.readStatus(manager));
        assertEquals("PLAYLIST_NOT_LOADED", last());

        // Unreadable content gives ERROR_LOADING, but the broadcast is still NOT_LOADED rather
        // than ERROR.
        writeFile("not json");
        handle(activityLoad());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio111290_PlaylistManager.readStatus(manager));
        assertEquals("PLAYLIST_NOT_LOADED", last());
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() {
        // Expanding and saving sends two broadcasts: EXPANDED first, then SAVED last.
        handle(activityExpand());
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(
                broadcasts.get(0).getAction().lastIndexOf('.') + 1));
        assertEquals(PlaylistTest.PATH, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio111290_PlaylistManager.getCurrentPlaylist();
        // The arrays hold three tracks, and the folder comes from the builder's path.
        assertEquals(3, expanded.size());
        assertEquals("Mid telolet", expanded.getItem(1).title);
        assertEquals(PlaylistTest.PATH, expanded.folder);
        assertEquals(PlaylistStatus.SAVED, Audio111290_PlaylistManager.readStatus(manager));
        assertEquals("PLAYLIST_SAVED", last());
    }

    @Test
    public void savedListLoadsBackFresh() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PlaylistTest.PATH, null);
        Playlist list = builder.fromResources(manager, R.array.Audio111290_track_files,
                R.array.Audio111290_track_titles, R.array.Audio111290_track_descriptions,
                R.array.Audio111290_track_types).build();
        Audio111290_PlaylistManager.setCurrentPlaylist(list);
        handle(action("SAVE"));
        assertEquals(PlaylistStatus.SAVED, Audio111290_PlaylistManager.readStatus(manager));
        assertEquals("PLAYLIST_SAVED", last());

        // Cleared so that the load below must come from the file.
        Audio111290_PlaylistManager.setCurrentPlaylist(null);
        handle(activityLoad());
        assertEquals(PlaylistStatus.FRESH, Audio111290_PlaylistManager.readStatus(manager));
        assertEquals("PLAYLIST_LOADED", last());
        // Index 1, because broadcast 0 is the SAVED one.
        assertEquals(PlaylistTest.PATH, broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The cast selects the matches overload that takes an Object.
        assertTrue(Audio111290_PlaylistManager.getCurrentPlaylist().matches((Object) list));

        Audio111290_PlaylistManager.setCurrentPlaylist(null);
        // Saving with no current playlist gives ERROR_SAVING and an ERROR broadcast.
        handle(action("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio111290_PlaylistManager.readStatus(manager));
        assertEquals("ERROR", last());
    }

    @Test
    public void cancelStopsLaterLoads() {
        // CANCEL arrives through onStartCommand, the way a started service receives it, rather
        // than onHandleIntent. The LOAD handled after it ends as CANCELLED_LOADING with an ERROR
        // broadcast.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        handle(activityLoad());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio111290_PlaylistManager.readStatus(manager));
        assertEquals("ERROR", last());
    }
}
