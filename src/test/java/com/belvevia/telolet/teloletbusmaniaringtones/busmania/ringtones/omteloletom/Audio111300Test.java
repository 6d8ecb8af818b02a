/*
 * Checks Audio111300, which keeps the item to look up in trackInfoItem. Showing dialog 3 starts a
 * fetch in metadataTask, and its end fills the info dialog, where a title tag takes the place of
 * the row's title. A stream without a status page is kept in lastBadUrl, so the next request for
 * it starts no fetch. Dialog 3 shown with nothing pending, or cancelled, ends with no info shown.
 * Each test opens a fresh screen and closes it afterwards.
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
import android.os.AsyncTask;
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
 * Audio111300's own track-info path: a bundled tone's tags (title tag first) through its
 * TagListener, a stream through its helper Audio111300StreamInfoListener (which remembers a
 * stream without status page), and the progress dialog (3) with nothing to fetch through
 * Audio111300TrackInfoErrorRunnable or cancelled by the user.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio111300Test {

    /**
     * Shared by the tests. Its URI is not a URL, so the status request fails at once without any
     * network.
     */
    private static final AudioItem STREAM =
            new AudioItem("radio-without-url", "Bus Radio", "Live horns", AudioItem.TrackType.STREAM);

    private Host host;
    private Audio111300 activity;

    @Before
    public void openScreen() throws Exception {
        host = new Host();
        activity = host.open(Audio111300.class).get();
    }

    @After
    public void close() {
        host.close();
    }

    /** Asks for the item's track info as the context menu does: dialog 3 starts the fetch. */
    private AsyncTask<?, ?, ?> ask(AudioItem item) {
        // Must be set before the dialog is shown, since showing dialog 3 is what starts work on
        // the item.
        activity.trackInfoItem = item;
        activity.showDialog(3);
        // Null when the activity started no fetch, for example for a stream already in lastBadUrl.
        return activity.metadataTask;
    }

    @Test
    public void trackInfoOfABundledToneShowsItsTagsTitleFirst() throws Exception {
        DataSource source = everyBundledTone();
        // A title tag is set here, so it must replace the row's own title in the dialog.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Horn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");

        // Long-press menu of the second row: track info
        askTrackInfo(activity, 1);
        finishFetch(activity.metadataTask);

        assertEquals("Horn", infoText(R.id.title_text));
        assertEquals("Telolet", infoText(R.id.artist_text));
        assertEquals("2016", infoText(R.id.year_text));
        assertEquals("The middle greeting", infoText(R.id.description_text));
        // The item is cleared once its info is shown.
        assertNull(activity.trackInfoItem);
    }

    @Test
    public void aStreamWithoutStatusPageIsShownAndNotAskedAgain() throws Exception {
        // Not a URL: the status page fails at once (code -1), with no network
        finishFetch(ask(STREAM));
        assertEquals("radio-without-url", activity.lastBadUrl);
        assertEquals("Bus Radio", infoText(R.id.title_text));
        assertEquals("Live horns", infoText(R.id.description_text));

        activity.removeDialog(2);
        // A second request for the same stream returns no task. Its info comes from a posted step
        // that idle() runs.
        assertNull(ask(STREAM));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bus Radio", infoText(R.id.title_text));
    }

    @Test
    public void theProgressDialogWithNothingToFetchOrCancelledShowsNoInfo() throws Exception {
        // Nothing pending (e.g. the dialog restored after recreation): removed, with an error
        activity.showDialog(3);
        // Idling runs the error step, which removes dialog 3 and shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Cancelled by the user before the fetch runs: it is dropped and its answer never shows
        PausedExecutorService held = holdFetches();
        // Dialog 3 was removed above, so showing it again creates a new progress dialog and a held
        // fetch.
        AsyncTask<?, ?, ?> task = ask(STREAM);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The held fetch runs only after cancelling and idling, so its failure must neither record
        // lastBadUrl nor open the info dialog.
        runHeldFetches(held);
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoItem);
        assertNull(activity.lastBadUrl);
        assertFalse(activity.showingTrackInfo);
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
