/*
 * Test helpers that drive the track-info path of a screen and read back its result. A test asks
 * for a row's info, tags the bundled tones' one data source with metadata, then either finishes
 * the fetch at once or holds it on a paused executor and runs it later. Each finishing step then
 * idles the main looper so the fetch's result reaches the screen and the info dialog shows. The
 * info dialog's fields are then read from the latest dialog. StatusServer stands in for a stream's
 * server on loopback; a test should call stop when done.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The track-info path as the screen tests drive it: ask for a row's info, tag the bundled tones
 * for ShadowMediaMetadataRetriever, hold or finish the fetch (an AsyncTask), read the info dialog
 * that then shows; and a stream's SHOUTcast server on loopback.
 */
class TrackInfoHarness {

    /** The long-press menu group of "Track info". */
    static final int TRACK_INFO = 6;

    /** The row's long-press menu: Track info (the progress dialog (3) starts the fetch). */
    static boolean askTrackInfo(Activity screen, int row) {
        return Host.selectContextItem(screen, TRACK_INFO, row);
    }

    /** Makes every asset descriptor one data source, returned for the test to tag. */
    static DataSource everyBundledTone() {
        // Every file descriptor maps to the same "asset" key, whatever its offset, so all bundled
        // tones resolve to one data source and share whatever metadata the test registers on it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Looks up the data source under that same key, so metadata tagged on it applies to every
        // tone.
        return DataSource.toDataSource("asset");
    }

    /** Runs a fetch that was started to its end, its result on the main thread included. */
    static void finishFetch(AsyncTask<?, ?, ?> fetch) throws Exception {
        // get blocks until the background work ends, but the result is only posted to the main
        // looper; without the idle below, the dialog would not show.
        fetch.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As finishFetch, where no fetch may have been started (then only the main thread runs). */
    static void finishFetchIfAny(AsyncTask<?, ?, ?> fetch) throws Exception {
        // A null fetch means the action started none, so only work already queued on the main
        // thread is run.
        if (fetch != null) {
            fetch.get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the fetches that start from now on until runHeldFetches. */
    static PausedExecutorService holdFetches() {
        PausedExecutorService held = new PausedExecutorService();
        // Only AsyncTasks executed after this call queue here; fetches started earlier keep their
        // old executor.
        ShadowPausedAsyncTask.overrideExecutor(held);
        return held;
    }

    /** Runs the held fetches, then their results on the main thread; how many fetches ran. */
    static int runHeldFetches(PausedExecutorService held) {
        // runAll returns the number of tasks it ran, so 0 means no fetch was ever started.
        int ran = held.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return ran;
    }

    /** One field of the info dialog, which must be showing. */
    static TextView infoField(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (TextView) dialog.findViewById(id);
    }

    /** The text the info dialog shows in one of its fields. */
    static String infoText(int id) {
        return infoField(id).getText().toString();
    }

    /** The text of an info dialog field, or null when the field is hidden. */
    static String visibleInfoText(int id) {
        TextView text = infoField(id);
        // INVISIBLE and GONE both give null.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * A SHOUTcast server on loopback: its status page /7.html answers with the status, and with
     * the page when the status is 200.
     */
    static final class StatusServer {

        private final HttpServer server;
        /**
         * The test thread writes this and the server's handler thread reads it, so volatile makes
         * a change visible to the next request.
         */
        volatile int status = HttpURLConnection.HTTP_OK;
        volatile String page;

        /** Answers with the page the test sets. */
        StatusServer() throws IOException {
            // Port 0 lets the system pick a free port; uri reads the port that was actually bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/7.html", exchange -> {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                // The status is read once, so the header and the choice to write a body agree even
                // if the test changes it during a request.
                int answer = status;
                // A length of -1 tells HttpServer that no body follows.
                exchange.sendResponseHeaders(answer, answer == HttpURLConnection.HTTP_OK ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (answer == HttpURLConnection.HTTP_OK) {
                        out.write(body);
                    }
                }
            });
            server.start();
        }

        /**
         * Answers with the status line of a stream playing the song (HTML-escaped): online, 3
         * listeners (2 unique), 10 at the peak, 100 at most, 128 kbps.
         */
        StatusServer(String song) throws IOException {
            this();
            // The song is inserted as given, so a test passes it already escaped.
            page = "<html><body>3,1,10,100,2,128," + song + "</body></html>";
        }

        /** A stream's address on this server. */
        String uri(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
        }

        void stop() {
            // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
