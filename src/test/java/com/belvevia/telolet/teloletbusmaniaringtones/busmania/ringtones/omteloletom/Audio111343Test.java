package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio111343's own track-info path: its helpers TrackInfoCallback, AudioItemListener,
 * ApplyTrackInfoRunnable and ShowTrackInfoErrorRunnable fill the info dialog (2) in place of the
 * progress dialog (3), remember streams without a status page, and show the error toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio111343Test {

    private Host host;
    private Audio111343 activity;
    private HttpServer server;
    private int status;

    @Before
    public void open() throws Exception {
        host = new Host();
        activity = Robolectric.buildActivity(Audio111343.class).setup().get();
        host.settle();
    }

    @After
    public void close() {
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
        host.audio.destroy();
    }

    /** Asks for the info of an item as the row's context menu does, and runs the fetch to its end. */
    private void askInfo(AudioItem item) throws Exception {
        activity.pendingItem = item;
        activity.showDialog(3);
        MetadataTask task = activity.pendingTask;
        if (task != null) {
            task.get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text the info dialog shows in one of its fields, or null when the field is hidden. */
    private String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = (TextView) dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** A live stream whose server is the test's own, answering its status page with status. */
    private AudioItem stream() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,10,100,2,128,Horn Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        return new AudioItem(uri, "Bus Radio", "Live horns", AudioItem.TrackType.STREAM);
    }

    @Test
    public void trackInfoOfABundledToneShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource source = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

        // Long-press menu of the second row: track info
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        assertTrue(activity.onContextItemSelected(info));
        activity.pendingTask.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.pendingItem);
        assertNull(activity.pendingTask);
        assertTrue(activity.showingTrackInfo);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Wake mid", shown(R.id.title_text));
        assertEquals("Telolet", shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertEquals("2017", shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A clear alarm", shown(R.id.description_text));
    }

    @Test
    public void aStreamShowsItsStatusAndOneWithoutStatusPageIsNotAskedAgain() throws Exception {
        AudioItem radio = stream();
        status = 200;
        askInfo(radio);
        String nl = System.getProperty("line.separator");
        assertEquals("Bus Radio" + nl + nl + "Horn Song", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)
                + nl + activity.getString(R.string.metadata_current_listeners, 3, 2)));
        assertNull(activity.lastBadHtml);

        // No status page (-1): the stream is remembered, its info comes from the item alone
        activity.removeDialog(2);
        status = 404;
        askInfo(radio);
        assertEquals(radio.uri, activity.lastBadHtml);
        assertEquals("Bus Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));

        // and is not asked again
        activity.removeDialog(2);
        activity.pendingItem = radio;
        activity.showDialog(3);
        assertNull(activity.pendingTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Live horns", shown(R.id.description_text));
    }

    @Test
    public void aStreamNotReachedIsAskedAgainNextTime() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        AudioItem radio = new AudioItem("http://127.0.0.1:" + port + "/", "Bus Radio", "Live horns", AudioItem.TrackType.STREAM);
        askInfo(radio);
        assertNull(activity.lastBadHtml);
        assertEquals("Bus Radio", shown(R.id.title_text));

        activity.removeDialog(2);
        activity.pendingItem = radio;
        activity.showDialog(3);
        assertNotNull(activity.pendingTask);
    }

    @Test
    public void withNothingToReadTheInfoComesFromTheItemOrAnErrorShows() throws Exception {
        askInfo(new AudioItem("missing.wav", "Lost horn", "Not bundled", AudioItem.TrackType.ASSET));
        assertEquals("Lost horn", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("Not bundled", shown(R.id.description_text));
        assertNull(activity.pendingItem);

        // The progress dialog back with no fetch pending (e.g. after recreation)
        activity.removeDialog(2);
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
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        assertNotNull(activity.pendingTask);

        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.pendingTask);
        assertNull(activity.pendingItem);
        assertNull(shadowOf(activity).getDialogById(3));

        background.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.trackTitle);
    }
}
