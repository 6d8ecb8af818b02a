/*
 * Tests Playlist, its builder and its JSON store against the Audio111290 arrays, which list three
 * bundled asset tones. Covers whether arrays describe an expandable list, track lookup and bounds,
 * and current-index movement under repeat and shuffle modes. It separates three comparisons:
 * isSameAs for identity, matches for content including the current track, and hasSameOrder for
 * play order. PlaylistStore is checked for save and load round trips, not-found files, and
 * cancelled loads and saves in the app's files directory.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Asset folder of the Audio111290 screen; it is also the playlist id, and PlaylistAdapterTest
     * reuses it.
     */
    static final String PATH = "Audio111290/playlist_562981_495624_111290";

    private final Context context = RuntimeEnvironment.getApplication();

    /** The list Audio111290 builds from its arrays (onCreate's non-expandable path). */
    private Playlist screenList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = PATH;
        return builder.fromResources(context, R.array.Audio111290_track_files, R.array.Audio111290_track_titles,
                R.array.Audio111290_track_descriptions, R.array.Audio111290_track_types).build();
    }

    @Test
    public void buildsTheScreensBundledTonesAsExpandableAssets() throws Exception {
        assertTrue(Playlist.isExpandable(context, R.array.Audio111290_track_types, R.array.Audio111290_track_files));
        // Pairing the types array with activity_000_classes, an array that is not a track list,
        // must make isExpandable false.
        assertFalse(Playlist.isExpandable(context, R.array.Audio111290_track_types, R.array.activity_000_classes));

        Playlist list = screenList();
        assertEquals(3, list.size());
        assertEquals(PATH, list.id);
        assertEquals("Low telolet", list.getItem(0).title);
        assertTrue(list.getItem(2).isAsset());
        // Indexes past either end give null rather than throwing.
        assertNull(list.getItem(3));
        assertNull(list.getItem(-1));
        // A fresh list has no current track, shown as -1.
        assertEquals(-1, list.getCurrentIndex());
        // Every track opens as folder + "/" + uri, as the service and SetRingtoneService open it.
        for (int i = 0; i < list.size(); i++) {
            // Opening each asset proves the folder + "/" + uri path resolves; open throws if a
            // file is missing.
            context.getAssets().open(list.folder + "/" + list.getUri(i)).close();
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist list = screenList();
        // From -1 a manual next moves to the first track, 0.
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        // previous from 0 wraps to the last index, 2.
        assertEquals(2, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());

        list.setCurrentIndex(2);
        list.next(Playlist.AdvanceReason.COMPLETED);
        // In the default repeat mode a completed last track ends the list at -1 instead of
        // wrapping.
        assertEquals("the list ends after its last track", -1, list.getCurrentIndex());

        // ALL_TRACKS wraps a completed last track back to 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        list.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, list.getCurrentIndex());

        // ONE_TRACK repeats the current track only on completion; a manual next still advances, 0
        // to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist list = screenList();
        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        list.setCurrentIndex(1);
        // Shuffle is applied after index 1 is chosen, and the shuffled order is expected to begin
        // at that track.
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        // Two completed advances over three tracks must visit both remaining tracks, so the set
        // reaches size 3 with no repeats.
        for (int i = 0; i < 2; i++) {
            list.next(Playlist.AdvanceReason.COMPLETED);
            played.add(list.getCurrentIndex());
        }
        assertEquals(3, played.size());
        list.next(Playlist.AdvanceReason.COMPLETED);
        // After the last shuffled track a completed advance ends the list at -1, as in file order.
        assertEquals(-1, list.getCurrentIndex());
    }

    @Test
    public void identityContentAndOrderAreDifferentTests() throws Exception {
        Playlist template = screenListWithoutTracks();
        // Builds the expanded list the way a manager would: same id and name as the empty
        // template, tracks from the four string arrays.
        Playlist expanded = new Playlist.PlaylistBuilder(template.id, template.name).addTracks(
                context.getResources().getStringArray(R.array.Audio111290_track_files),
                context.getResources().getStringArray(R.array.Audio111290_track_titles),
                context.getResources().getStringArray(R.array.Audio111290_track_descriptions),
                context.getResources().getStringArray(R.array.Audio111290_track_types)).build();
        Playlist loaded = saveAndLoad(expanded);

        // isSameAs compares identity: the empty template, the filled list and its reloaded copy
        // all count as the same list, while null and a list for another folder do not.
        assertTrue(template.isSameAs(expanded));
        assertTrue(expanded.isSameAs(loaded));
        assertEquals("the manager's copy keeps the asset folder", PATH, loaded.folder);
        assertFalse(expanded.isSameAs(null));
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(context);
        other.path = "Audio111296/playlist_562981_495624_111296";
        assertFalse(expanded.isSameAs(other.build()));

        // matches compares content: the empty template differs from the filled list, and the
        // reload equals it only until its current index changes.
        assertFalse(template.matches((Object) expanded));
        assertTrue(loaded.matches((Object) expanded));
        loaded.setCurrentIndex(1);
        assertFalse("a different current track is other content", loaded.matches((Object) expanded));

        assertTrue(expanded.hasSameOrder(expanded));
        expanded.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        expanded.shuffle();
        // After expanded is shuffled, the reloaded copy, still in file order, is expected not to
        // share its order.
        assertFalse(loaded.hasSameOrder(expanded));
    }

    private Playlist screenListWithoutTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = PATH;
        return builder.build();
    }

    private Playlist saveAndLoad(Playlist playlist) throws Exception {
        // save writes the named file; load reads it into a new store, and read rebuilds the
        // Playlist from it.
        new Playlist.PlaylistStore(playlist).save(context, "t.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "t.json");
        return store.read(context);
    }

    @Test
    public void storeRoundTripNotFoundAndCancel() throws Exception {
        long before = System.currentTimeMillis();
        Playlist.PlaylistStore saver = new Playlist.PlaylistStore(screenList());
        saver.save(context, "list.json");
        Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
        loader.load(context, "list.json");
        // The timestamp is set on save and restored by load, so the loaded one equals the saver's
        // and is no earlier than the test start.
        assertTrue(loader.timestamp >= before && loader.timestamp == saver.timestamp);
        Playlist loaded = loader.read(context);
        assertEquals(3, loaded.size());
        // The uri is the bare file name; the asset folder is kept apart in folder.
        assertEquals("tone_high.wav", loaded.getUri(2));
        assertEquals(AudioItem.TrackType.ASSET, loaded.getItem(2).type);
        assertFalse(loader.isCancelled() || loader.hasFailed() || loader.isLoading());

        try {
            // A missing file surfaces as FileNotFoundException rather than an empty store.
            new Playlist.PlaylistStore().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        Playlist.PlaylistStore cancelled = new Playlist.PlaylistStore();
        // A store in CANCELLED mode skips its work: load leaves timestamp at 0 and save writes no
        // file.
        cancelled.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        cancelled.load(context, "list.json");
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.timestamp);
        Playlist.PlaylistStore cancelledSave = new Playlist.PlaylistStore(screenList());
        cancelledSave.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        cancelledSave.save(context, "other.json");
        assertFalse(new File(context.getFilesDir(), "other.json").exists());

        // A builder made from an id and a null name starts pending; once cancelled, addTracks adds
        // nothing, so build gives an empty list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PATH, null);
        assertTrue(builder.isPending());
        builder.cancel();
        assertTrue(builder.isCancelled());
        assertEquals(0, builder.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {""},
                new String[] {"ASSET"}).build().size());
    }
}
