/*
 * Drives Audio111331's track-info flow under Robolectric. Each test opens the activity through
 * Host, then holds the background fetches in a PausedExecutorService. It asks for info either
 * through the harness by row index or by setting pendingItem and showing progress dialog 3
 * directly. Fetches run only when runHeldFetches is called, so a test can check the activity
 * between asking and finishing. The main looper is idled where the test waits only on work queued
 * there. Results are read from the info dialog's views through infoText and from the fields
 * pendingItem, pendingTask, showingTrackInfo and lastBadUrl.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.askTrackInfo;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.everyBundledTone;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio111331's own track-info path: its helpers Audio111331StreamInfoListener (stream),
 * Audio111331TrackInfoCallback (file or asset tags) and Audio111331TrackInfoErrorRunnable (nothing
 * pending) put the info in place of the progress dialog (3); cancelling dialog 3 drops the fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio111331Test {

    private Host host;
    private Audio111331 activity;
    /** Runs the track-info fetches only when the test says so. */
    private PausedExecutorService background;

    @Before
    public void openScreen() throws Exception {
        host = new Host();
        activity = host.open(Audio111331.class).get();
        // Taken after the activity is open; from here on each test decides when queued fetches
        // run.
        background = holdFetches();
    }

    @After
    public void tearDown() {
        // Releases what Host opened for this test; the next test builds its own Host and activity.
        host.close();
    }

    @Test
    public void trackInfoOfABundledToneShowsItsTags() {
        // Every asset descriptor is one data source here, tagged as below
        DataSource source = everyBundledTone();
        // The same tags apply to whichever row is asked, so the title and description asserted
        // below come from the row itself, not from the retriever.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bus Mania");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");

        // Index 1 is the second bundled row; the test requires the harness to report true before
        // running the held fetch.
        assertTrue(askTrackInfo(activity, 1));
        runHeldFetches(background);

        // After the fetch, the info is showing, the pending item is cleared and progress dialog 3
        // is gone.
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.pendingItem);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Melody mid", infoText(R.id.title_text));
        assertEquals("Telolet", infoText(R.id.artist_text));
        assertEquals("Bus Mania", infoText(R.id.album_text));
        assertEquals("2016", infoText(R.id.year_text));
        assertEquals("The second note", infoText(R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsShownAndNotAskedAgain() {
        // Not a URL: the status page fails at once (code -1), with no network
        AudioItem stream = new AudioItem("radio-without-url", "Bus Radio", "Live horns", AudioItem.TrackType.STREAM);
        // Asks without the harness: pendingItem names the item that dialog 3 fetches for.
        activity.pendingItem = stream;
        activity.showDialog(3);
        runHeldFetches(background);
        // The failed status page leaves the stream's uri in lastBadUrl, and the info falls back to
        // the item's own title and description.
        assertEquals("radio-without-url", activity.lastBadUrl);
        assertEquals("Bus Radio", infoText(R.id.title_text));
        assertEquals("Live horns", infoText(R.id.description_text));

        // The info dialog is id 2; removing it lets the second ask show it anew.
        activity.removeDialog(2);
        activity.pendingItem = stream;
        activity.showDialog(3);
        // Because the uri matches lastBadUrl, no task is made; the info appears from idling the
        // main looper alone, with no held fetch run.
        assertNull(activity.pendingTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bus Radio", infoText(R.id.title_text));
    }

    @Test
    public void withNothingToReadTheInfoComesFromTheItemOrAnErrorShows() {
        // An asset that is not bundled: after only idling, the title and description come from the
        // item and the artist is empty, not null.
        activity.pendingItem = new AudioItem("missing.wav", "Lost horn", "Not bundled", AudioItem.TrackType.ASSET);
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lost horn", activity.trackTitle);
        assertEquals("", activity.trackArtist);
        assertEquals("Not bundled", infoText(R.id.description_text));

        // The progress dialog back with no fetch pending (e.g. after recreation)
        activity.removeDialog(2);
        // Reset by hand with no fetch pending; dialog 3 is then expected to close, leave
        // showingTrackInfo false and show the unable_to_get_track_info toast.
        activity.showingTrackInfo = false;
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.showingTrackInfo);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheFetch() {
        // Row 0's fetch is queued in the held executor, so pendingTask is set but has not run.
        assertTrue(askTrackInfo(activity, 0));
        MetadataTask task = activity.pendingTask;
        // The latest dialog is progress dialog 3; cancelling it must clear pendingTask and
        // pendingItem before the fetch ever runs.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.pendingTask);
        assertNull(activity.pendingItem);
        assertNull(shadowOf(activity).getDialogById(3));

        // Running the held fetch afterwards must find the task cancelled and bring up neither the
        // info state nor dialog 2.
        runHeldFetches(background);
        assertTrue(task.isCancelled());
        assertFalse(activity.showingTrackInfo);
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
