package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio111299's own track-info path: its helpers $16 (stream status, remembering a stream without
 * one), $17 (a file's tags) and $19 (nothing pending) fill the info dialog (2) in place of the
 * progress dialog (3), which the user may cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio111299Test {

    private Host host;
    private Audio111299 activity;

    @Before
    public void openScreen() throws Exception {
        host = new Host();
        activity = Robolectric.buildActivity(Audio111299.class).setup().get();
        host.settle();
    }

    @After
    public void tearDown() {
        DataSource.reset();
        host.audio.destroy();
    }

    /** Long-press menu of a row: track info (group 6). */
    private void askTrackInfo(int row) {
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(6);
        assertTrue(activity.onContextItemSelected(info));
    }

    /** Runs the running track-info fetch to its end, its result included. */
    private void finishFetch() throws Exception {
        activity.metadataTask.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text the info dialog shows in one of its fields. */
    private String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfABundledToneShowsItsTags() throws Exception {
        // Every asset descriptor is one data source here, tagged as below
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource source = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bus Mania");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

        askTrackInfo(1);
        finishFetch();
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.pendingItem);
        assertEquals("Klakson mid", shown(R.id.title_text));
        assertEquals("Telolet", shown(R.id.artist_text));
        assertEquals("Bus Mania", shown(R.id.album_text));
        assertEquals("2017", shown(R.id.year_text));
        assertEquals("A middle klakson", shown(R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsShownAndNotAskedAgain() throws Exception {
        // Not a URL: the status page fails at once (code -1), with no network
        AudioItem stream = new AudioItem("radio-without-url", "Bus Radio", "Live horns", AudioItem.TrackType.STREAM);
        activity.pendingItem = stream;
        activity.showDialog(3);
        finishFetch();
        assertEquals("radio-without-url", activity.lastBadHtml);
        assertEquals("Bus Radio", shown(R.id.title_text));
        assertEquals("Live horns", shown(R.id.description_text));

        activity.removeDialog(2);
        activity.pendingItem = stream;
        activity.showDialog(3);
        assertNull(activity.metadataTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bus Radio", shown(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() {
        // The fetch waits until the user has cancelled
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        askTrackInfo(0);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.metadataTask);
        assertNull(activity.pendingItem);
        assertNull(shadowOf(activity).getDialogById(3));
        fetches.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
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
