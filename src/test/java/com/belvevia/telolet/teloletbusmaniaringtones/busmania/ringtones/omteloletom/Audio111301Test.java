/*
 * Checks Audio111301, which copies a finished lookup into trackInfoTitle, trackInfoArtist and
 * trackInfoDescription before showing dialog 2 in place of progress dialog 3. Setting pendingItem
 * and showing dialog 3 starts the fetch kept in pendingTask. A stream without a status page is
 * remembered in lastBadUrl and later shown without a fetch, and an asset that cannot be opened is
 * shown from its own text. Dialog 3 with nothing pending ends in a toast. Each test uses a fresh
 * screen.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.askTrackInfo;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.everyBundledTone;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.finishFetch;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.infoText;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio111301's own track-info path: its helpers Audio111301StreamInfoListener,
 * Audio111301TrackInfoCallback, Audio111301ShowTrackInfoRunnable and
 * Audio111301TrackInfoErrorRunnable fill its trackInfo fields and show the info dialog (2) in place
 * of the progress dialog (3).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio111301Test {

    private Host host;
    private Audio111301 activity;

    @Before
    public void startScreen() throws Exception {
        host = new Host();
        activity = host.open(Audio111301.class).get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void trackInfoOfABundledToneShowsItsTags() throws Exception {
        // Every asset descriptor is one data source here, tagged as below
        DataSource source = everyBundledTone();
        // No title tag is given, so the title stays the row's own.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bus Mania");

        // Long-press menu of the second row: track info
        assertTrue(askTrackInfo(activity, 1));
        // This activity keeps its running fetch in pendingTask.
        finishFetch(activity.pendingTask);

        // These fields hold the values the dialog is filled from; album is checked only on screen.
        assertEquals("Om telolet middle", activity.trackInfoTitle);
        assertEquals("Telolet", activity.trackInfoArtist);
        assertEquals("The middle horn of a passing bus", activity.trackInfoDescription);
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.pendingItem);
        assertEquals("Om telolet middle", infoText(R.id.title_text));
        assertEquals("Bus Mania", infoText(R.id.album_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsShownAndNotAskedAgain() throws Exception {
        // Not a URL: the status page fails at once (code -1), with no network
        AudioItem stream = new AudioItem("radio-without-url", "Bus Radio", "Live horns", AudioItem.TrackType.STREAM);
        activity.pendingItem = stream;
        activity.showDialog(3);
        // The status request fails at once and records the URI.
        finishFetch(activity.pendingTask);
        assertEquals("radio-without-url", activity.lastBadUrl);
        assertEquals("Bus Radio", infoText(R.id.title_text));
        assertEquals("Live horns", infoText(R.id.description_text));

        // Removed so the next request builds a fresh info dialog.
        activity.removeDialog(2);
        activity.pendingItem = stream;
        activity.showDialog(3);
        // No fetch starts for a URI equal to lastBadUrl. Idling runs the posted step that shows
        // the info.
        assertNull(activity.pendingTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bus Radio", infoText(R.id.title_text));
    }

    @Test
    public void withNothingToReadTheInfoComesFromTheItemOrAnErrorShows() {
        activity.pendingItem = new AudioItem("missing.wav", "Lost horn", "Not bundled", AudioItem.TrackType.ASSET);
        // The asset cannot be opened, so the info is built from the item and shown once the main
        // looper idles.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lost horn", activity.trackInfoTitle);
        // With nothing read, the artist field is left empty rather than null.
        assertEquals("", activity.trackInfoArtist);
        assertEquals("Not bundled", infoText(R.id.description_text));

        // The progress dialog back with no fetch pending (e.g. after recreation)
        activity.removeDialog(2);
        // Reset so the check below reflects only the error path, not the info dialog just shown.
        activity.showingTrackInfo = false;
        // pendingItem was cleared by the previous answer, so nothing is pending.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.showingTrackInfo);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
