/*
 * Checks Audio111299's track-info flow through progress dialog 3 and info dialog 2. Setting
 * pendingItem and showing dialog 3 starts a fetch in metadataTask, and finishing it swaps dialog 3
 * for dialog 2, filled from tags or from the item. A stream without a status page is stored in
 * lastBadUrl so that a repeat request skips the fetch. Cancelling dialog 3, or showing it with
 * nothing pending, ends without any info. Each test opens a fresh screen and closes it afterwards.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.askTrackInfo;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio111299's own track-info path: its helpers Audio111299StreamInfoListener (stream status,
 * remembering a stream without one), Audio111299TrackInfoCallback (a file's tags) and
 * Audio111299TrackInfoErrorRunnable (nothing pending) fill the info dialog (2) in place of the
 * progress dialog (3), which the user may cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio111299Test {

    private Host host;
    private Audio111299 activity;

    @Before
    public void openScreen() throws Exception {
        host = new Host();
        activity = host.open(Audio111299.class).get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void trackInfoOfABundledToneShowsItsTags() throws Exception {
        // Every asset descriptor is one data source here, tagged as below
        DataSource source = everyBundledTone();
        // The same tags apply to any bundled tone, so the row asked for does not change artist,
        // album and year.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bus Mania");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

        // Second row of the list; its title and description come from the row, not from tags.
        assertTrue(askTrackInfo(activity, 1));
        // Runs the fetch and its result step, so the dialog checks below see the finished state.
        finishFetch(activity.metadataTask);
        assertNull(shadowOf(activity).getDialogById(3));
        // showingTrackInfo stays set while the info dialog is up, and pendingItem is cleared once
        // it has been used.
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.pendingItem);
        assertEquals("Klakson mid", infoText(R.id.title_text));
        assertEquals("Telolet", infoText(R.id.artist_text));
        assertEquals("Bus Mania", infoText(R.id.album_text));
        assertEquals("2017", infoText(R.id.year_text));
        assertEquals("A middle klakson", infoText(R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsShownAndNotAskedAgain() throws Exception {
        // Not a URL: the status page fails at once (code -1), with no network
        AudioItem stream = new AudioItem("radio-without-url", "Bus Radio", "Live horns", AudioItem.TrackType.STREAM);
        activity.pendingItem = stream;
        activity.showDialog(3);
        finishFetch(activity.metadataTask);
        // The failed status request records the stream's URI.
        assertEquals("radio-without-url", activity.lastBadUrl);
        assertEquals("Bus Radio", infoText(R.id.title_text));
        assertEquals("Live horns", infoText(R.id.description_text));

        // Drops the cached info dialog so the second answer builds a new one.
        activity.removeDialog(2);
        activity.pendingItem = stream;
        activity.showDialog(3);
        // The URI equals lastBadUrl, so no fetch starts. Instead the info is posted to the main
        // looper, which idle() runs.
        assertNull(activity.metadataTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bus Radio", infoText(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() {
        // The fetch waits until the user has cancelled
        PausedExecutorService fetches = holdFetches();
        // Row 0. With fetches held, only the progress dialog exists, so it is the latest dialog.
        assertTrue(askTrackInfo(activity, 0));
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling clears the task and the pending item and removes dialog 3.
        assertNull(activity.metadataTask);
        assertNull(activity.pendingItem);
        assertNull(shadowOf(activity).getDialogById(3));
        // Exactly one fetch was held, and running it after the cancel must not show dialog 2.
        assertEquals(1, runHeldFetches(fetches));
        assertFalse(activity.showingTrackInfo);
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void theProgressWithNothingPendingGoesWithAnError() {
        // As when the screen comes back with the progress dialog but no fetch under way
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.showingTrackInfo);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
