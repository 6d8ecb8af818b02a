package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset descriptor, which it closes when done.
 * execute(afd); the callback is told on the main thread (null or empty values when the file
 * cannot be read).
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    public AssetMetadataTask(MetadataWorkHandler handler) {
        super(handler);
    }

    public AssetMetadataTask(MetadataTask.TagListener listener) {
        super(listener);
    }

    public AssetMetadataTask(FileLoadTask.FileLoadSource source) {
        super(source);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever knows
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object tags) {
        deliverTags((String[]) tags);
    }
}
