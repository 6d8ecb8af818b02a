package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio111301's own track-info path: its helpers $16..$19 fill its trackInfo fields and show the
 * info dialog (2) in place of the progress dialog (3).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio111301Test {

    private Audio111301 activity;

    @Before
    public void startScreen() {
        // The screen binds the player in onStart
        Application app = RuntimeEnvironment.getApplication();
        AudioService player = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        activity = Robolectric.buildActivity(Audio111301.class).setup().get();
        // Its list: the manager loads (no file yet), expands the track arrays and saves them
        Intent work;
        while ((work = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(Audio111301_PlaylistManager.class, work).create().get().onHandleIntent(work);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void forgetTags() {
        DataSource.reset();
    }

    /** Runs the running track-info fetch to its end, its result included. */
    private void finishFetch() throws Exception {
        activity.pendingTask.get();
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

        // Long-press menu of the second row: track info
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        assertTrue(activity.onContextItemSelected(info));
        finishFetch();

        assertEquals("Om telolet middle", activity.trackInfoTitle);
        assertEquals("Telolet", activity.trackInfoArtist);
        assertEquals("The middle horn of a passing bus", activity.trackInfoDescription);
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.pendingItem);
        assertEquals("Om telolet middle", shown(R.id.title_text));
        assertEquals("Bus Mania", shown(R.id.album_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsShownAndNotAskedAgain() throws Exception {
        // Not a URL: the status page fails at once (code -1), with no network
        AudioItem stream = new AudioItem("radio-without-url", "Bus Radio", "Live horns", AudioItem.TrackType.STREAM);
        activity.pendingItem = stream;
        activity.showDialog(3);
        finishFetch();
        assertEquals("radio-without-url", activity.lastMetadataHtml);
        assertEquals("Bus Radio", shown(R.id.title_text));
        assertEquals("Live horns", shown(R.id.description_text));

        activity.removeDialog(2);
        activity.pendingItem = stream;
        activity.showDialog(3);
        assertNull(activity.pendingTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bus Radio", shown(R.id.title_text));
    }

    @Test
    public void withNothingToReadTheInfoComesFromTheItemOrAnErrorShows() {
        activity.pendingItem = new AudioItem("missing.wav", "Lost horn", "Not bundled", AudioItem.TrackType.ASSET);
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lost horn", activity.trackInfoTitle);
        assertEquals("", activity.trackInfoArtist);
        assertEquals("Not bundled", shown(R.id.description_text));

        // The progress dialog back with no fetch pending (e.g. after recreation)
        activity.removeDialog(2);
        activity.showingTrackInfo = false;
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.showingTrackInfo);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
