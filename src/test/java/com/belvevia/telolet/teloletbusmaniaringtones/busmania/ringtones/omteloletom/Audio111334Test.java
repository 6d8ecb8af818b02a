/*
 * Checks Audio111334's track-info flow, where the item being asked about is held in pendingTrack
 * and its fetch in pendingTask. Tests ask either through the harness by row index or by setting
 * pendingTrack and showing progress dialog 3. They then finish the fetch with finishFetch, or only
 * idle the main looper when no task is expected. The ActivityController is kept so that one test
 * can recreate the activity and check that lastFailedUrl survives it. Results are read from the
 * info dialog's text views and from the trackInfo fields.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.everyBundledTone;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.finishFetch;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.holdFetches;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.infoText;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.runHeldFetches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Audio111334's own track-info path: its helpers TrackInfoLoadedListener, TrackSelectionListener
 * and the nested ShowTrackInfoRunnable and TrackInfoErrorRunnable fill its trackInfo fields and
 * show the info dialog (2) in place of the progress dialog (3), or an error.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio111334Test {

    private Host host;
    /**
     * Kept beside the activity so recreate() can be called; after that, the activity field must be
     * reassigned from it.
     */
    private ActivityController<Audio111334> controller;
    private Audio111334 activity;

    @Before
    public void open() throws Exception {
        host = new Host();
        controller = host.open(Audio111334.class);
        activity = controller.get();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Runs whatever is queued on the main looper; used where no fetch task is expected, or after a
     * cancel.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks the progress dialog for the info of an item that is not one of the bundled rows. */
    private void askTrackInfo(AudioItem item) {
        // Set before dialog 3 is shown; the tests then expect pendingTask to hold the started
        // fetch, or to stay null for a remembered stream.
        activity.pendingTrack = item;
        activity.showDialog(3);
    }

    @Test
    public void trackInfoOfABundledToneShowsItsTags() throws Exception {
        // Every asset descriptor is one data source here, tagged as below
        DataSource source = everyBundledTone();
        // Tags on the shared data source; the title and description asserted below are not among
        // them, so they come from row 1 itself.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Basuri crew");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bus Mania");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

        assertTrue(TrackInfoHarness.askTrackInfo(activity, 1));
        // No executor is held in this test; finishFetch is handed the task the ask left in
        // pendingTask.
        finishFetch(activity.pendingTask);
        assertEquals("Basuri mid", infoText(R.id.title_text));
        assertEquals("Basuri crew", infoText(R.id.artist_text));
        assertEquals("Bus Mania", infoText(R.id.album_text));
        assertEquals("2017", infoText(R.id.year_text));
        assertEquals("A middle basuri horn", infoText(R.id.description_text));
        // On success the progress dialog is gone and both pending fields are cleared.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(activity.pendingTrack);
        assertNull(activity.pendingTask);
    }

    @Test
    public void withoutTagsTheInfoComesFromTheItemOrAnErrorShows() throws Exception {
        // A remote file the retriever cannot read
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("lost.mp3", new HashMap<String, String>()), new IllegalArgumentException());
        askTrackInfo(new AudioItem("lost.mp3", "Far horn", "Not reachable", AudioItem.TrackType.FILE));
        finishFetch(activity.pendingTask);
        assertEquals("Far horn", infoText(R.id.title_text));
        // A missing tag becomes an empty string in the trackInfo fields, not null.
        assertEquals("", activity.trackInfoArtist);
        assertEquals("Not reachable", infoText(R.id.description_text));
        assertNull(activity.pendingTrack);

        // A bundled tone whose file is not there
        activity.removeDialog(2);
        askTrackInfo(new AudioItem("missing.wav", "Lost horn", "Not bundled", AudioItem.TrackType.ASSET));
        // Only the main looper is idled: the missing asset's info is expected without finishing
        // any task.
        idle();
        assertEquals("Lost horn", infoText(R.id.title_text));
        assertEquals("", activity.trackInfoYear);
        assertEquals("Not bundled", infoText(R.id.description_text));

        // The progress dialog back with no fetch pending
        activity.removeDialog(2);
        // Reset by hand with nothing pending; dialog 3 is then expected to close with the error
        // toast while showingTrackInfo stays false.
        activity.showingTrackInfo = false;
        activity.showDialog(3);
        idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.showingTrackInfo);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamWithoutStatusPageIsShownAndNotAskedAgain() throws Exception {
        // Not a URL: the status page fails at once (code -1), with no network
        AudioItem stream = new AudioItem("radio-without-url", "Bus Radio", "Live horns", AudioItem.TrackType.STREAM);
        askTrackInfo(stream);
        finishFetch(activity.pendingTask);
        // The failed status page records the stream's uri in lastFailedUrl, and the info comes
        // from the item.
        assertEquals("radio-without-url", activity.lastFailedUrl);
        assertEquals("Bus Radio", infoText(R.id.title_text));
        assertEquals("Live horns", infoText(R.id.description_text));

        // Remembered across a rotation: the next ask shows the item at once
        activity.removeDialog(2);
        // Cleared before recreating, so the later ask starts from a screen that is not showing
        // info.
        activity.showingTrackInfo = false;
        // recreate() yields a new activity instance, so the field is replaced, and Host.settle
        // runs before the next ask.
        activity = controller.recreate().get();
        host.settle();
        askTrackInfo(stream);
        // No task here means lastFailedUrl was kept through recreation; idling alone then shows
        // the item's info.
        assertNull(activity.pendingTask);
        idle();
        assertEquals("Bus Radio", infoText(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheFetch() throws Exception {
        // Held only in this test, so the fetch stays queued until runHeldFetches.
        PausedExecutorService held = holdFetches();
        assertTrue(TrackInfoHarness.askTrackInfo(activity, 0));
        MetadataTask task = activity.pendingTask;
        // Cancels dialog 3 by id; the task itself is expected to be cancelled, not only dropped
        // from the field.
        shadowOf(activity).getDialogById(3).cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        assertNull(activity.pendingTrack);
        assertNull(shadowOf(activity).getDialogById(3));

        // Running the held fetch after the cancel must not bring the info up.
        runHeldFetches(held);
        assertFalse(activity.showingTrackInfo);
    }
}
