/*
 * doInBackground fetches a stream server's status page and turns it into either a StreamMetadata
 * or an Integer failure code. onPostExecute then hands the result to whichever of the three
 * callback kinds the constructor was given. doInBackground stores the uri in the url field, and
 * onPostExecute reads it back to report a failure, so both must run on the same instance and in
 * that order. Parsing first strips an HTML body wrapper, then unescapes entities, then splits on
 * the first six commas.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream from its SHOUTcast server. execute(streamUri) fetches the
 * server's /7.html page, whose body is the line
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 * The callback is told on the main thread: the metadata, or null when it could not be had
 * (a Listener is first told onFailure with the stream uri and the reason).
 */
public class StreamMetadataTask extends MetadataTask<String> {

    /** Told the metadata, or onFailure(uri, code) and then onMetadata(null). */
    public interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onFailure(String url, int code);
    }

    /** Told the metadata (null on failure). The item is null: the task gets only the uri. */
    public interface StreamMetadataSource {
        void getMetadataFromStream(AudioItem item, StreamMetadata metadata);
    }

    /** Failure code: the server gave no status page (an error answer, or a uri that is no URL). */
    static final int NO_STATUS_PAGE = -1;
    /** Failure code: the server could not be reached, which may pass; not worth remembering. */
    static final int NOT_REACHED = -2;
    /** Failure code: the page is not a SHOUTcast status line. */
    static final int BAD_STATUS_PAGE = -3;

    /**
     * Captures everything between the body tags, across line breaks and in any letter case; the
     * greedy group runs up to the last closing tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Set from the first execute parameter and read later for onFailure; it is null until
     * doInBackground runs.
     */
    private String url;

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    public StreamMetadataTask(MetadataWorkHandler handler) {
        super(handler);
    }

    public StreamMetadataTask(StreamMetadataSource source) {
        super(source);
    }

    /**
     * @return the StreamMetadata, or the failure code (Integer)
     */
    @Override
    protected Object doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            // The status page is at the root of the server that sends the stream
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // A SHOUTcast server gives its pages only to browsers; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and reading each wait at most 15 seconds; a timeout is an IOException and
            // so comes out as NOT_REACHED.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any final status other than 200 counts as no status page, and the finally block
                // still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return NO_STATUS_PAGE;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            // This catch must come before the IOException one, because MalformedURLException is a
            // subclass. A uri with no known protocol, such as "radio-without-url", ends here.
            return NO_STATUS_PAGE;
        } catch (IOException e) {
            return NOT_REACHED;
        }
        StreamMetadata metadata = parse(page);
        // Both failure codes are autoboxed to Integer, which onPostExecute unboxes again.
        return metadata != null ? metadata : BAD_STATUS_PAGE;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Only a StreamMetadata result counts; an Integer failure code becomes null metadata.
        StreamMetadata metadata = result instanceof StreamMetadata ? (StreamMetadata) result : null;
        if (callback instanceof Listener) {
            Listener listener = (Listener) callback;
            if (metadata == null) {
                // This cast holds because doInBackground returns only a StreamMetadata or an
                // Integer, and the StreamMetadata case was ruled out above.
                listener.onFailure(url, (Integer) result);
            }
            // Runs on success and on failure alike; on failure it runs after onFailure, with null.
            listener.onMetadata(metadata);
        } else if (callback instanceof MetadataWorkHandler) {
            ((MetadataWorkHandler) callback).handleMetadata(metadata);
        } else {
            ((StreamMetadataSource) callback).getMetadataFromStream(null, metadata);
        }
    }

    /**
     * Reads the whole body into memory in 4096-byte chunks and decodes it as UTF-8 whatever
     * charset the server declares. The stream is closed even when a read fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * For example the body "3,1,10,100,2,128,Artist - Song" gives 3 current listeners, online,
     * peak 10, max 100, 2 unique listeners, 128 kbps and the song "Artist - Song".
     *
     * @return null when the page does not hold the seven fields
     */
    @SuppressWarnings("deprecation")
    private static StreamMetadata parse(String page) {
        // A page with no body tags is parsed whole.
        Matcher body = BODY.matcher(page);
        // The song title comes HTML-escaped (and may hold commas: it is the last field)
        String line = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim();
        // The limit of 7 leaves any commas of the title inside the last field, so
        // "3,1,10,100,2,128,A, B" gives fields[6] = "A, B". Six or fewer fields means the page is
        // not a status line.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // The title is not trimmed on its own, so a space after the sixth comma stays in it.
        StreamMetadata metadata = new StreamMetadata(fields[6]);
        try {
            // Each number is trimmed before parsing. An empty field, a non-number or a value
            // beyond int range makes the whole page unparsable.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return metadata;
    }
}
