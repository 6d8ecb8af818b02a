/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever, then hands the
 * resulting string array, or null on failure, to MetadataTask's deliverTags on the main thread.
 * Each constructor passes a different kind of listener to the MetadataTask base.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track file from its uri. execute(uri); the callback is told on the
 * main thread (null or empty values when the file cannot be read).
 */
public class FileLoadTask extends MetadataTask<String> {

    /**
     * Told the text read for a file: its title tag ("" when it has none or cannot be read). The
     * item is null: the task gets only the uri.
     */
    public interface FileLoadSource {
        void getText(AudioItem item, String text);
    }

    public FileLoadTask(TrackInfoListener listener) {
        super(listener);
    }

    public FileLoadTask(MetadataWorkHandler handler) {
        super(handler);
    }

    public FileLoadTask(MetadataTask.TagListener listener) {
        super(listener);
    }

    public FileLoadTask(FileLoadSource source) {
        super(source);
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one that takes http uris; the empty map adds
            // no headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever knows
            return null;
        } finally {
            try {
                // Runs on every path so the retriever is released even after a failed read; the
                // IOException it may declare is ignored.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object tags) {
        // A null result from a failed read passes through the cast unchanged.
        deliverTags((String[]) tags);
    }
}
