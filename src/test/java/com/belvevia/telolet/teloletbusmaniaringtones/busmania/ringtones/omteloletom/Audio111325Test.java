/*
 * Checks how Audio111325 answers track-info requests. Setting pendingItem and showing dialog 3
 * starts a lookup kept in trackInfoTask. When it ends, dialog 3 is removed and dialog 2 shows
 * tags, the stream's status lines or the item's own text, hiding empty rows. One local status
 * server, started on first use, serves every stream URI in a test. A 404 stream is remembered in
 * lastBadUrl and an unreachable one is not. Held fetches let a test cancel dialog 3 before the
 * lookup runs, and each test closes its screen and any server afterwards.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.askTrackInfo;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.everyBundledTone;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.finishFetchIfAny;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.holdFetches;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.runHeldFetches;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.visibleInfoText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Audio111325's own track-info path: the lookups report through its helpers
 * Audio111325StreamInfoListener (stream status), Audio111325TrackInfoCallback (file tags),
 * Audio111325ShowTrackInfoRunnable (a bundled tone that cannot be opened) and
 * Audio111325TrackInfoErrorRunnable (nothing to look up), which replace the progress dialog (3) by
 * the info dialog (2) or an error.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio111325Test {

    private Host host;
    private Audio111325 activity;
    /**
     * Null until stream() first needs it, and set back to null when a test stops it early, so
     * close() stops it at most once.
     */
    private TrackInfoHarness.StatusServer server;

    @Before
    public void open() throws Exception {
        host = new Host();
        activity = host.open(Audio111325.class).get();
    }

    @After
    public void close() {
        if (server != null) {
            server.stop();
        }
        host.close();
    }

    /** Asks track info for an item that is not in the list, as the menu does for a row. */
    private void trackInfoOf(AudioItem item) {
        // Dialog 3 works from pendingItem when shown, so the item must be set first; a null item
        // makes it a request with nothing to look up.
        activity.pendingItem = item;
        activity.showDialog(3);
    }

    /** Runs the running lookup to its end, its result included. */
    private void finishLookup() throws Exception {
        // Accepts a null task, for the paths that show info without any lookup.
        finishFetchIfAny(activity.trackInfoTask);
    }

    /** The text the info dialog (the progress dialog gone) shows in a row, or null when the row is hidden. */
    private String shown(int id) {
        // Fails while the progress dialog remains, so every read also checks that it was replaced.
        assertNull(shadowOf(activity).getDialogById(3));
        return visibleInfoText(id);
    }

    /** A stream whose server answers /7.html with the status line, or with the given status. */
    private String stream(String name) throws Exception {
        // One server per test: every later URI points at it, and stopping it makes all of them
        // unreachable.
        if (server == null) {
            server = new TrackInfoHarness.StatusServer("Horn Song");
        }
        return server.uri(name);
    }

    @Test
    public void tagsOfABundledToneOrAFileFillTheInfoDialog() throws Exception {
        DataSource source = everyBundledTone();
        // Shared by every bundled tone, so the second row gets artist and year but no album.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        assertTrue(askTrackInfo(activity, 1));
        finishLookup();
        assertEquals("Mania two", shown(R.id.title_text));
        assertEquals("Telolet", shown(R.id.artist_text));
        // No album tag means the album row is hidden, which shown() reports as null.
        assertNull(shown(R.id.album_text));
        assertEquals("2017", shown(R.id.year_text));
        assertEquals("A middle tone", shown(R.id.description_text));
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.pendingItem);

        // A file that cannot be read: its own title and text, no tags, no error
        activity.removeDialog(2);
        String file = "file:///sdcard/Ringtones/far_horn.mp3";
        // The key is the file URI with an empty header map, and a retriever given this source
        // throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file, new HashMap<String, String>()),
                new IllegalArgumentException());
        // The title and description shown below come from this item, since its tags cannot be
        // read.
        trackInfoOf(new AudioItem(file, "Far horn", "Kept elsewhere", AudioItem.TrackType.FILE));
        finishLookup();
        assertEquals("Far horn", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.year_text));
        assertEquals("Kept elsewhere", shown(R.id.description_text));
        // A read failure falls back to the item's text without any toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aStreamShowsItsServersStatus() throws Exception {
        String uri = stream(";stream.mp3");
        server.status = 200;
        trackInfoOf(new AudioItem(uri, "Bus Radio", "Live horns", AudioItem.TrackType.STREAM));
        finishLookup();
        // Status lines are joined with the platform line separator, which also separates the title
        // row's song line after an empty line.
        String nl = System.getProperty("line.separator");
        assertEquals("Bus Radio" + nl + nl + "Horn Song", shown(R.id.title_text));
        // All five status lines are compared in order: online status, current listeners, peak,
        // maximum and bitrate.
        assertEquals(activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, 3, 2) + nl
                + activity.getString(R.string.metadata_peak_listeners, 10) + nl
                + activity.getString(R.string.metadata_max_listeners, 100) + nl
                + activity.getString(R.string.metadata_bitrate, 128), shown(R.id.shoutcast_text));
        assertNull(activity.lastBadUrl);
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgainButAnUnreachableOneIs() throws Exception {
        String noPage = stream("a");
        // Set after the server exists. A 404 means there is no status page, which puts the URI
        // into lastBadUrl.
        server.status = 404;
        AudioItem radio = new AudioItem(noPage, "Bus Radio", "Live horns", AudioItem.TrackType.STREAM);
        trackInfoOf(radio);
        finishLookup();
        assertEquals(noPage, activity.lastBadUrl);
        assertEquals("Bus Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("Live horns", shown(R.id.description_text));

        activity.removeDialog(2);
        trackInfoOf(radio);
        // No lookup starts for a URI equal to lastBadUrl. The info comes from a posted step that
        // idle() runs.
        assertNull(activity.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bus Radio", shown(R.id.title_text));

        // A server that cannot be reached may come back: it is not remembered
        activity.removeDialog(2);
        // Taken from the same server before it stops, so this address has nothing behind it.
        String unreachable = stream("b");
        server.stop();
        server = null;
        trackInfoOf(new AudioItem(unreachable, "Night Radio", "", AudioItem.TrackType.STREAM));
        finishLookup();
        assertEquals("Night Radio", shown(R.id.title_text));
        // A failed connection leaves lastBadUrl at the 404 stream.
        assertEquals(noPage, activity.lastBadUrl);
    }

    @Test
    public void aMissingToneShowsItsOwnTextAndNothingToLookUpShowsTheError() {
        trackInfoOf(new AudioItem("missing.wav", "Lost horn", "Not bundled", AudioItem.TrackType.ASSET));
        // An asset that cannot be opened starts no lookup, and its info is posted to the main
        // looper.
        assertNull(activity.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lost horn", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("Not bundled", shown(R.id.description_text));
        assertNull(ShadowToast.getLatestToast());

        // The progress dialog with no lookup pending (e.g. brought back after recreation)
        activity.removeDialog(2);
        // Reset so the check below reflects only the error path, not the info dialog just closed.
        activity.showingTrackInfo = false;
        // A null item gives dialog 3 nothing to look up, which ends with the error toast.
        trackInfoOf(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.showingTrackInfo);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() {
        // The lookup is held until the dialog is cancelled
        PausedExecutorService held = holdFetches();
        // Row 0. The lookup is held, so dialog 3 is still up when it is cancelled.
        assertTrue(askTrackInfo(activity, 0));
        Dialog progress = shadowOf(activity).getDialogById(3);
        assertTrue(progress.isShowing());

        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one lookup was held. After the cancel, its result must show neither dialog 2 nor
        // a toast.
        assertEquals(1, runHeldFetches(held));
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(activity.trackInfoTask);
        assertNull(activity.pendingItem);
        assertFalse(activity.showingTrackInfo);
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
    }
}
