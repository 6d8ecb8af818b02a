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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Audio111334's own track-info path: its helpers TrackInfoLoadedListener, TrackSelectionListener
 * and the nested ShowTrackInfoRunnable and TrackInfoErrorRunnable fill its trackInfo fields and
 * show the info dialog (2) in place of the progress dialog (3), or an error.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio111334Test {

    private Host host;
    private ActivityController<Audio111334> controller;
    private Audio111334 activity;

    @Before
    public void open() throws Exception {
        host = new Host();
        controller = Robolectric.buildActivity(Audio111334.class).setup();
        activity = controller.get();
        host.settle();
    }

    @After
    public void close() {
        host.audio.destroy();
        DataSource.reset();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-press menu of a row: Track info. */
    private void askTrackInfo(int row) {
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(6);
        assertTrue(activity.onContextItemSelected(info));
    }

    /** Asks the progress dialog for the info of an item that is not one of the bundled rows. */
    private void askTrackInfo(AudioItem item) {
        activity.pendingTrack = item;
        activity.showDialog(3);
    }

    /** Runs the running track-info fetch to its end, its result included. */
    private void finishFetch() throws Exception {
        activity.pendingTask.get();
        idle();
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
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Basuri crew");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bus Mania");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

        askTrackInfo(1);
        finishFetch();
        assertEquals("Basuri mid", shown(R.id.title_text));
        assertEquals("Basuri crew", shown(R.id.artist_text));
        assertEquals("Bus Mania", shown(R.id.album_text));
        assertEquals("2017", shown(R.id.year_text));
        assertEquals("A middle basuri horn", shown(R.id.description_text));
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
        finishFetch();
        assertEquals("Far horn", shown(R.id.title_text));
        assertEquals("", activity.trackInfoArtist);
        assertEquals("Not reachable", shown(R.id.description_text));
        assertNull(activity.pendingTrack);

        // A bundled tone whose file is not there
        activity.removeDialog(2);
        askTrackInfo(new AudioItem("missing.wav", "Lost horn", "Not bundled", AudioItem.TrackType.ASSET));
        idle();
        assertEquals("Lost horn", shown(R.id.title_text));
        assertEquals("", activity.trackInfoYear);
        assertEquals("Not bundled", shown(R.id.description_text));

        // The progress dialog back with no fetch pending
        activity.removeDialog(2);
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
        finishFetch();
        assertEquals("radio-without-url", activity.lastFailedUrl);
        assertEquals("Bus Radio", shown(R.id.title_text));
        assertEquals("Live horns", shown(R.id.description_text));

        // Remembered across a rotation: the next ask shows the item at once
        activity.removeDialog(2);
        activity.showingTrackInfo = false;
        activity = controller.recreate().get();
        host.settle();
        askTrackInfo(stream);
        assertNull(activity.pendingTask);
        idle();
        assertEquals("Bus Radio", shown(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheFetch() throws Exception {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        askTrackInfo(0);
        MetadataTask task = activity.pendingTask;
        shadowOf(activity).getDialogById(3).cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        assertNull(activity.pendingTrack);
        assertNull(shadowOf(activity).getDialogById(3));

        for (Runnable work : held) {
            work.run();
        }
        idle();
        assertFalse(activity.showingTrackInfo);
    }
}
