/*
 * Exercises how Audio111296 answers a track-info request under Robolectric. A row or item is
 * handed to the activity, and showing dialog 3 starts a lookup held in metadataTask. When that
 * lookup ends, dialog 3 is removed and dialog 2 is filled from tags, the stream's status page or
 * the item's own text. Shadow metadata is keyed per bundled tone by its APK offset, a local status
 * server plays the stream, and TrackInfoHarness runs or holds the background work so each result
 * is checked at a fixed point. Each test opens a fresh screen and afterwards closes it and any
 * server.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.askTrackInfo;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.finishFetchIfAny;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.holdFetches;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.infoField;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.runHeldFetches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
 * Audio111296's own track-info path: its helper classes TrackInfoCallback (tags of a bundled
 * tone), AudioItemSelectionListener (status of a live stream, remembering a stream without one),
 * ShowTrackInfoRunnable (a tone that cannot be opened) and TrackInfoErrorRunnable (nothing to
 * look up) fill the info dialog (2) in place of the progress dialog (3).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio111296Test {

    private Host host;
    private Audio111296 activity;
    private TrackInfoHarness.StatusServer server;

    @Before
    public void openScreen() throws Exception {
        // Each bundled tone is its own data source, named by its offset in the APK
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone@" + offset);
        // The transform is installed before the screen opens, so every descriptor the activity
        // hands to the retriever becomes the same key that tone() builds.
        host = new Host();
        activity = host.open(Audio111296.class).get();
    }

    @After
    public void closeScreen() {
        // Null when a test never started a server, or stopped one itself and cleared the field,
        // which keeps it from being stopped twice.
        if (server != null) {
            server.stop();
        }
        host.close();
    }

    private DataSource tone(String file) throws Exception {
        // Only the start offset is needed for the key, and the try block closes the descriptor
        // again. Tones at different offsets get distinct keys, so tone_mid.wav can be tagged while
        // tone_high.wav is made to fail.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("Audio111296/playlist_562981_495624_111296/" + file)) {
            return DataSource.toDataSource("tone@" + afd.getStartOffset());
        }
    }

    /** Runs the lookup the progress dialog started (if any) to its end, its result included. */
    private void finishLookup() throws Exception {
        // Passes metadataTask even when it is null, because some paths show the info without
        // starting any lookup.
        finishFetchIfAny(activity.metadataTask);
    }

    /** Track info for an item not in the list: as the long-press does, then the progress dialog. */
    private void askInfo(AudioItem item) throws Exception {
        // Removing the cached info dialog first makes the next one be built from the new result
        // instead of reusing the previous answer.
        activity.removeDialog(2);
        activity.pendingItem = item;
        // Showing the progress dialog is what starts the lookup for pendingItem.
        activity.showDialog(3);
    }

    /** A field of the info dialog, which has taken the progress dialog's place. */
    private TextView row(int id) {
        // Fails while the progress dialog is still there, so every field read also checks that it
        // was replaced.
        assertNull(shadowOf(activity).getDialogById(3));
        return infoField(id);
    }

    private String shown(int id) {
        TextView text = row(id);
        assertEquals(View.VISIBLE, text.getVisibility());
        return text.getText().toString();
    }

    @Test
    public void bundledToneInfoShowsItsTagsOrOnlyItsOwnText() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(tone("tone_mid.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(tone("tone_mid.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        ShadowMediaMetadataRetriever.addException(tone("tone_high.wav"), new IllegalArgumentException("not audio"));

        // True means the long-press menu handled the track-info choice for the second row.
        assertTrue(askTrackInfo(activity, 1));
        finishLookup();
        // The title comes from the row, while artist and year come from the shadow tags. Album has
        // no tag, so its row is hidden.
        assertEquals("Horn reply", shown(R.id.title_text));
        assertEquals("Telolet", shown(R.id.artist_text));
        assertEquals("2017", shown(R.id.year_text));
        assertEquals(View.GONE, row(R.id.album_text).getVisibility());
        assertEquals("The answering horn", shown(R.id.description_text));
        // Both are cleared once the result is shown, so a later request starts from nothing.
        assertNull(activity.pendingItem);
        assertNull(activity.metadataTask);

        // Tags that cannot be read: the title and description of the row only
        activity.removeDialog(2);
        // The third row's tone throws on open, so the dialog falls back to the row's own title and
        // description.
        askTrackInfo(activity, 2);
        finishLookup();
        assertEquals("Horn salute", shown(R.id.title_text));
        assertEquals(View.GONE, row(R.id.artist_text).getVisibility());
        assertEquals("A bright salute", shown(R.id.description_text));
    }

    @Test
    public void streamInfoShowsItsStatusAndAStreamWithoutOneIsNotAskedAgain() throws Exception {
        server = new TrackInfoHarness.StatusServer("Bus Horn FM");
        // The suffix is swapped further down to make an address with nothing behind it.
        String uri = server.uri(";stream.mp3");
        AudioItem stream = new AudioItem(uri, "Bus Radio", "Live horns", AudioItem.TrackType.STREAM);
        // The title row joins the item title and the song from the status page, with an empty line
        // between them made of platform line separators.
        String s = System.getProperty("line.separator");

        server.status = 200;
        askInfo(stream);
        finishLookup();
        assertEquals("Bus Radio" + s + s + "Bus Horn FM", shown(R.id.title_text));
        // Only the first and last lines of the status text are checked: online status first, a
        // bitrate of 128 last.
        assertTrue(shown(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(shown(R.id.shoutcast_text).endsWith(activity.getString(R.string.metadata_bitrate, 128)));
        assertNull(activity.lastBadUrl);

        // No status page: the stream is remembered and its info shown without a status
        server.status = 404;
        // A 404 means there is no status page, so the URI is kept in lastBadUrl and the info is
        // built from the item alone.
        askInfo(stream);
        finishLookup();
        assertEquals(uri, activity.lastBadUrl);
        assertEquals("Bus Radio", shown(R.id.title_text));
        assertEquals(View.GONE, row(R.id.shoutcast_text).getVisibility());
        assertEquals("Live horns", shown(R.id.description_text));

        askInfo(stream);
        // The URI matches lastBadUrl, so no lookup starts and the info is shown from the item
        // directly.
        assertNull(activity.metadataTask);
        finishLookup();
        assertEquals("Bus Radio", shown(R.id.title_text));

        // A server that cannot be reached now may be reached later: it is not remembered
        server.stop();
        server = null;
        // Same server address, but the server has just been stopped, so the connection fails
        // instead of returning a status.
        AudioItem away = new AudioItem(uri.replace(";stream", ";away"), "Away Radio", "", AudioItem.TrackType.STREAM);
        askInfo(away);
        finishLookup();
        // A failed connection leaves lastBadUrl at the earlier 404 stream, and a second request
        // starts a lookup again.
        assertEquals(uri, activity.lastBadUrl);
        assertEquals("Away Radio", shown(R.id.title_text));
        askInfo(away);
        assertNotNull(activity.metadataTask);
        finishLookup();
    }

    @Test
    public void aToneThatCannotBeOpenedShowsItsOwnTextAndNothingToLookUpShowsAnError() throws Exception {
        // An asset that cannot be opened starts no lookup, and its info is shown from the item
        // once the main looper runs.
        askInfo(new AudioItem("missing.wav", "Lost horn", "Not bundled", AudioItem.TrackType.ASSET));
        assertNull(activity.metadataTask);
        finishLookup();
        assertEquals("Lost horn", shown(R.id.title_text));
        assertEquals(View.GONE, row(R.id.artist_text).getVisibility());
        assertEquals("Not bundled", shown(R.id.description_text));
        assertNull(activity.pendingItem);

        // The progress dialog back with nothing pending (e.g. after a recreation)
        activity.removeDialog(2);
        // Reset by hand so the check below sees only what the error path does, not the flag left
        // by the info dialog just shown.
        activity.showingTrackInfo = false;
        // pendingItem was already cleared by the previous answer, so dialog 3 has nothing to look
        // up.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The error step runs on the main looper, where it removes dialog 3 and shows the toast.
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.showingTrackInfo);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // The lookup waits until the dialog is cancelled
        PausedExecutorService lookups = holdFetches();
        // Held fetches do not run, so the lookup is still waiting when the dialog is cancelled.
        askTrackInfo(activity, 0);
        MetadataTask task = activity.metadataTask;
        assertNotNull(task);

        // Cancelling must cancel the task, clear both metadataTask and pendingItem, and remove
        // dialog 3.
        shadowOf(activity).getDialogById(3).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.metadataTask);
        assertNull(activity.pendingItem);
        assertNull(shadowOf(activity).getDialogById(3));

        // The held work runs only after the cancel, and its result must never reach the screen.
        runHeldFetches(lookups);
        assertFalse(activity.showingTrackInfo);
        // The latest dialog has no title row, so no info dialog was created after the cancel.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }
}
