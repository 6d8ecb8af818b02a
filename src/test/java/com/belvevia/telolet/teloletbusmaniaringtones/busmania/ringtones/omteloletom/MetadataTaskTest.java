/*
 * Exercises the two background metadata tasks. StreamMetadataTask is pointed at a local
 * TrackInfoHarness.StatusServer whose status and page each test sets, and the listener calls are
 * logged in order. AssetMetadataTask reads a bundled wav through Robolectric's shadow metadata
 * retriever, which is seeded with tags for that file's descriptor range.
 * TrackInfoHarness.finishFetch is relied on to drive each task to completion before anything is
 * asserted.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    /**
     * A new server is made before each test and stopped after it, so each test sets its own status
     * and page.
     */
    private TrackInfoHarness.StatusServer server;
    /** The calls a StreamMetadataTask.Listener got, in order. */
    private final List<String> calls = new ArrayList<>();
    /**
     * The last value onMetadata received; it stays null when the task ends without metadata.
     */
    private StreamMetadata metadata;

    @Before
    public void startServer() throws Exception {
        server = new TrackInfoHarness.StatusServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs a StreamMetadataTask for a stream on the test server, as the screens start it. */
    private String fetch() throws Exception {
        // The ";stream.mp3" suffix forms the stream URL on the server; the same string is returned
        // so failure messages can be matched against it.
        String uri = server.uri(";stream.mp3");
        StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.Listener() {
            @Override
            public void onMetadata(StreamMetadata m) {
                metadata = m;
                calls.add("onMetadata");
            }

            @Override
            public void onFailure(String url, int code) {
                calls.add("onFailure " + url + " " + code);
            }
        });
        task.execute(uri);
        // The task must have finished here so that calls and metadata are filled in before fetch
        // returns.
        TrackInfoHarness.finishFetch(task);
        return uri;
    }

    @Test
    public void streamStatusComesFromTheServersSevenHtml() throws Exception {
        server.status = 200;
        // The test expects the first six comma-separated numbers to map in order to current,
        // online, peak, max and unique listeners and bitrate (3, 1, 10, 100, 2, 128), and
        // everything after the sixth comma, commas included, to become the song title with &amp;
        // unescaped.
        server.page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,10,100,2,128,Bus &amp; Horn, live</body></html>";
        fetch();
        assertEquals("[onMetadata]", calls.toString());
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(10, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Bus & Horn, live", metadata.getSongTitle());
    }

    @Test
    public void failureNamesTheStreamThenEndsWithNoMetadata() throws Exception {
        server.status = 200;
        server.page = "<html><body>Not a status line</body></html>";
        String uri = fetch();
        // Even on failure, onMetadata still follows onFailure, with null, so a listener always
        // gets a final onMetadata call.
        assertEquals("[onFailure " + uri + " -3, onMetadata]", calls.toString());
        assertNull(metadata);

        calls.clear();
        server.status = 404;
        fetch();
        // A 404 status is reported as -1, a different code from the -3 for a page that is not a
        // status line.
        assertEquals("[onFailure " + uri + " -1, onMetadata]", calls.toString());
        assertNull(metadata);
    }

    @Test
    public void bundledTrackInfoComesFromTheAssetAndClosesIt() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio111290/playlist_562981_495624_111290/tone_low.wav");
        // The shadow retriever matches metadata by data source, so the key must use the same
        // descriptor, offset and length the task will use.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bus Mania");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        final TrackInfo[] info = new TrackInfo[1];
        AssetMetadataTask task = new AssetMetadataTask(new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo i) {
                info[0] = i;
            }
        });
        task.execute(afd);
        TrackInfoHarness.finishFetch(task);
        assertEquals("Telolet", info[0].artist);
        assertEquals("Bus Mania", info[0].album);
        assertEquals("2017", info[0].year);
        // The task is expected to close the asset's descriptor once it is done, leaving it
        // invalid.
        assertFalse(afd.getFileDescriptor().valid());
    }
}
