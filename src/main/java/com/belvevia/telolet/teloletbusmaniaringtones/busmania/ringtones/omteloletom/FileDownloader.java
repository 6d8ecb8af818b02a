/*
 * Runs download requests one after another on the IntentService worker thread, streaming each HTTP
 * body to a temporary file and reporting each step by local broadcast. Cancels skip the queue:
 * onStartCommand runs on the main thread and stores each CANCEL's timestamp in a concurrent map.
 * The worker checks that map before it starts a request and before every buffer read. Every
 * broadcast copies the request's extras, so receivers can tell which request it belongs to.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports through local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), each carrying all extras of
 * the request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...).
 * <p>
 * The body goes to TO_PATH + ".part" first and replaces TO_PATH only when complete, so TO_PATH
 * always holds a whole file. Without OVERWRITE an existing TO_PATH is reported DOWNLOADED as it is.
 * A CANCEL for a key is seen as soon as it arrives and stops every download of that key requested
 * up to its TIMESTAMP, running or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String P = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.";
    private static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = P + "extra.FROM_URI";
    /**
     * Carried by both requests and CANCELs; isCancelled compares the two.
     */
    private static final String EXTRA_TIMESTAMP = P + "extra.TIMESTAMP";

    /** Milliseconds between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL = 500;

    /** The TIMESTAMP of the latest CANCEL of each key. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        // Names the worker thread.
        super("FileDownloader");
    }

    /** Records a CANCEL before it is queued, so the download running now sees it. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // A CANCEL without a key is ignored; one without a timestamp uses the current time, so
            // it cancels every earlier request for that key.
            if (key != null)
                cancelTimes.put(key, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The CANCEL is still queued, and onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
        // TO_PATH is required; without it, new File throws a NullPointerException.
        File target = new File(request.getStringExtra(P + "extra.TO_PATH"));
        // A queued request that was already cancelled is reported without any network work.
        if (isCancelled(request)) {
            send(result("CANCELLED", request));
            return;
        }
        // Example: a file already at TO_PATH is reported DOWNLOADED with no download unless
        // OVERWRITE is true.
        if (target.exists() && !request.getBooleanExtra(P + "extra.OVERWRITE", false)) {
            send(result("DOWNLOADED", request));
            return;
        }
        send(result("DOWNLOADING", request));
        // Writing to a ".part" sibling keeps readers of TO_PATH from ever seeing a half-written
        // file.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra(P + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any code but 200, such as 206 or 404, ends with an ERROR like "HTTP 404 Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The media type without its parameters ("text/html; charset=utf-8" is "text/html").
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                // Checked only when both a content type and a list are present; list entries must
                // be lower case to match.
                if (unacceptable.contains(type)) {
                    sendError(request, "Unacceptable content type " + type);
                    return;
                }
            }
            // -1 when the server sends no length; the final PROGRESS then reports the bytes read
            // as the total.
            long total = connection.getContentLength();
            long done = 0;
            // Elapsed realtime, not wall time, so clock changes do not disturb the 500 ms spacing.
            long lastProgress = SystemClock.elapsedRealtime();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                // The cancel check comes before each read, so a cancel stops the loop within one
                // 16 KiB buffer; the end of the body leaves cancelled false.
                while (!(cancelled = isCancelled(request)) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (SystemClock.elapsedRealtime() - lastProgress >= PROGRESS_INTERVAL) {
                        sendProgress(request, done, total);
                        lastProgress = SystemClock.elapsedRealtime();
                    }
                }
            } finally {
                // Both streams close whether the loop ends normally or throws.
                out.close();
                in.close();
            }
            if (cancelled) {
                // Only the partial file is removed; TO_PATH keeps whatever it held before.
                part.delete();
                send(result("CANCELLED", request));
            } else if (part.renameTo(target)) {
                // Example: a 1000-byte body sent with no length ends with PROGRESS reporting 1000
                // of 1000.
                sendProgress(request, done, total < 0 ? done : total);
                send(result("DOWNLOADED", request));
            } else {
                // The catch below turns this into an ERROR and deletes the ".part" file.
                throw new IOException("Cannot rename " + part + " to " + target);
            }
        } catch (IOException e) {
            part.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // Example: a request stamped 100 is cancelled by a CANCEL stamped 100 or 150, not by one
        // stamped 90; a request with no TIMESTAMP counts as 0 and is cancelled by any CANCEL of
        // its key.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /** A FileDownloader broadcast carrying all extras of the request. */
    private static Intent result(String name, Intent request) {
        // Example name: the prefix followed by "FileDownloader.broadcast.DOWNLOADED".
        Intent intent = new Intent(P + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, AUTOPLAY_INTENT included, into the broadcast.
        intent.putExtras(request);
        return intent;
    }

    private void sendProgress(Intent request, long done, long total) {
        send(result("PROGRESS", request)
                .putExtra(P + "extra.PROGRESS_BYTES", done)
                .putExtra(P + "extra.TOTAL_BYTES", total));
    }

    private void sendError(Intent request, String message) {
        send(result("ERROR", request).putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
