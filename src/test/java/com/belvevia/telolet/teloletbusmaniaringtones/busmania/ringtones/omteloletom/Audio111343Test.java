/*
 * Tests Audio111343's track-info flow, including live streams whose status page is served by a
 * TrackInfoHarness.StatusServer on loopback. askInfo sets pendingItem, shows progress dialog 3 and
 * finishes whatever task that started. The harness's askTrackInfo instead goes by row index.
 * Results are read with visibleInfoText, which the tests expect to return null for views left
 * empty, so absent tags and an absent stream status are checked as null. A server, when a test
 * makes one, is stopped in close() before Host is released.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.askTrackInfo;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.everyBundledTone;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.finishFetch;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.finishFetchIfAny;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.holdFetches;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.runHeldFetches;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.visibleInfoText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import java.net.ServerSocket;

/**
 * Audio111343's own track-info path: its helpers TrackInfoCallback, AudioItemListener,
 * ApplyTrackInfoRunnable and ShowTrackInfoErrorRunnable fill the info dialog (2) in place of the
 * progress dialog (3), remember streams without a status page, and show the error toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio111343Test {

    private Host host;
    private Audio111343 activity;
    /**
     * Set only by stream(); close() stops it when present.
     */
    private TrackInfoHarness.StatusServer server;

    @Before
    public void open() throws Exception {
        host = new Host();
        activity = host.open(Audio111343.class).get();
    }

    @After
    public void close() {
        if (server != null) {
            server.stop();
        }
        host.close();
    }

    /** Asks for the info of an item as the row's context menu does, and runs the fetch to its end. */
    private void askInfo(AudioItem item) throws Exception {
        activity.pendingItem = item;
        activity.showDialog(3);
        // The IfAny variant is used because an ask may leave pendingTask null.
        finishFetchIfAny(activity.pendingTask);
    }

    /** A live stream whose server is the test's own, answering its status page with its status. */
    private AudioItem stream() throws Exception {
        // Each call replaces the server field; the test sets the status it answers with through
        // server.status.
        server = new TrackInfoHarness.StatusServer("Horn Song");
        // The item's uri is the server's address with ";stream.mp3" appended.
        return new AudioItem(server.uri(";stream.mp3"), "Bus Radio", "Live horns", AudioItem.TrackType.STREAM);
    }

    @Test
    public void trackInfoOfABundledToneShowsItsTags() throws Exception {
        DataSource source = everyBundledTone();
        // No album tag is added, so the album view is expected to be null below.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

        // Long-press menu of the second row: track info
        assertTrue(askTrackInfo(activity, 1));
        finishFetch(activity.pendingTask);

        assertNull(activity.pendingItem);
        assertNull(activity.pendingTask);
        assertTrue(activity.showingTrackInfo);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Wake mid", visibleInfoText(R.id.title_text));
        assertEquals("Telolet", visibleInfoText(R.id.artist_text));
        assertNull(visibleInfoText(R.id.album_text));
        assertEquals("2017", visibleInfoText(R.id.year_text));
        // A bundled tone has no stream status, so the shoutcast view stays empty.
        assertNull(visibleInfoText(R.id.shoutcast_text));
        assertEquals("A clear alarm", visibleInfoText(R.id.description_text));
    }

    @Test
    public void aStreamShowsItsStatusAndOneWithoutStatusPageIsNotAskedAgain() throws Exception {
        AudioItem radio = stream();
        // With status 200 the title becomes the item title, two line separators and the server's
        // song, as asserted below.
        server.status = 200;
        askInfo(radio);
        // The platform line separator, so the expected text matches whatever the host system uses.
        String nl = System.getProperty("line.separator");
        assertEquals("Bus Radio" + nl + nl + "Horn Song", visibleInfoText(R.id.title_text));
        // Only the start is compared: the online string, a separator, then
        // metadata_current_listeners formatted with 3 and 2.
        assertTrue(visibleInfoText(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)
                + nl + activity.getString(R.string.metadata_current_listeners, 3, 2)));
        // A working status page does not mark the stream as bad.
        assertNull(activity.lastBadUrl);

        // No status page (-1): the stream is remembered, its info comes from the item alone
        activity.removeDialog(2);
        // 404 counts as no status page: lastBadUrl takes the stream's uri, and the info comes from
        // the item alone.
        server.status = 404;
        askInfo(radio);
        assertEquals(radio.uri, activity.lastBadUrl);
        assertEquals("Bus Radio", visibleInfoText(R.id.title_text));
        assertNull(visibleInfoText(R.id.shoutcast_text));

        // and is not asked again
        activity.removeDialog(2);
        activity.pendingItem = radio;
        activity.showDialog(3);
        // The remembered uri means no task starts; idling alone shows the item's description.
        assertNull(activity.pendingTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Live horns", visibleInfoText(R.id.description_text));
    }

    @Test
    public void aStreamNotReachedIsAskedAgainNextTime() throws Exception {
        // A port bound and then released, so nothing is expected to listen on it when the stream
        // is asked.
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        AudioItem radio = new AudioItem("http://127.0.0.1:" + port + "/", "Bus Radio", "Live horns", AudioItem.TrackType.STREAM);
        askInfo(radio);
        // Unlike a 404, an unreachable server does not set lastBadUrl, so the next ask starts a
        // fetch again.
        assertNull(activity.lastBadUrl);
        assertEquals("Bus Radio", visibleInfoText(R.id.title_text));

        activity.removeDialog(2);
        activity.pendingItem = radio;
        activity.showDialog(3);
        assertNotNull(activity.pendingTask);
    }

    @Test
    public void withNothingToReadTheInfoComesFromTheItemOrAnErrorShows() throws Exception {
        // missing.wav is not bundled; the title and description come from the item, and the artist
        // view is null.
        askInfo(new AudioItem("missing.wav", "Lost horn", "Not bundled", AudioItem.TrackType.ASSET));
        assertEquals("Lost horn", visibleInfoText(R.id.title_text));
        assertNull(visibleInfoText(R.id.artist_text));
        assertEquals("Not bundled", visibleInfoText(R.id.description_text));
        assertNull(activity.pendingItem);

        // The progress dialog back with no fetch pending (e.g. after recreation)
        activity.removeDialog(2);
        // With showingTrackInfo cleared and nothing pending, dialog 3 is expected to close and
        // show the error toast instead.
        activity.showingTrackInfo = false;
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.showingTrackInfo);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheFetch() throws Exception {
        // The fetch waits until the test runs it
        PausedExecutorService background = holdFetches();
        // Row 0; here the return value is not checked, but pendingTask is.
        askTrackInfo(activity, 0);
        assertNotNull(activity.pendingTask);

        // The latest dialog is progress dialog 3, just shown by the ask.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.pendingTask);
        assertNull(activity.pendingItem);
        assertNull(shadowOf(activity).getDialogById(3));

        // Exactly one held fetch runs, and it must leave showingTrackInfo false and trackTitle
        // null.
        assertEquals(1, runHeldFetches(background));
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.trackTitle);
    }
}
