/*
 * Runs a track's metadata look-up off the main thread and hands the result to the single callback
 * object the task was built with. A subclass reads a file's tags with readTags and passes them, or
 * null on failure, to deliverTags. deliverTags tests the callback's type and converts the four
 * tags into the form that callback takes. The callback is stored untyped, so the kind of listener
 * is only checked at delivery.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background look-up of a track's info: the status of a live stream (StreamMetadataTask) or the
 * tags of a bundled or remote file (AssetMetadataTask, FileLoadTask). The result goes to the
 * callback the task was made with, on the main thread; a task cancelled with cancel(true) calls
 * nothing back.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Told the tags of a file (each may be null), or four nulls when the file could not be read.
     */
    public interface TagListener {
        void onTagsRead(String title, String album, String artist, String year);
    }

    /** The callback given to the constructor; which kinds a task takes is up to the task. */
    final Object callback;

    /**
     * Package-private, so only tasks in this package can be made; the callback is not type-checked
     * here, only when deliverTags runs.
     */
    MetadataTask(Object callback) {
        this.callback = callback;
    }

    /**
     * Reads the tags of the retriever's data source.
     *
     * @return title, album, artist and year (in the order of TagListener), each null if not tagged
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The array order is fixed: index 0 title, 1 album, 2 artist, 3 year. deliverTags indexes
        // by these positions, so any change must be made in both places.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /**
     * Hands the tags read by a file task to its callback, in the form that callback takes.
     *
     * @param tags from readTags, or null when the file could not be read
     */
    void deliverTags(String[] tags) {
        // A failed read becomes four nulls, so TagListener and the FileLoadSource branch still get
        // plain values; the first two branches test tags itself and pass a single null instead.
        String[] t = tags != null ? tags : new String[4];
        // The first matching type wins, so an object that implements several of these listeners is
        // told only once. Any callback that is none of the first three is cast to FileLoadSource,
        // which must hold for it. TrackInfo gets artist, album and year in that order, and the
        // title is dropped.
        if (callback instanceof TrackInfoListener) {
            ((TrackInfoListener) callback).onTrackInfo(tags != null ? new TrackInfo(t[2], t[1], t[3]) : null);
        } else if (callback instanceof MetadataWorkHandler) {
            // A file has no stream status: the empty value shows the item's own title and text.
            ((MetadataWorkHandler) callback).handleMetadata(tags != null ? StreamMetadata.empty() : null);
        } else if (callback instanceof TagListener) {
            ((TagListener) callback).onTagsRead(t[0], t[1], t[2], t[3]);
        } else {
            // The task knows only the file, not the playlist item; the text is the title tag.
            ((FileLoadTask.FileLoadSource) callback).getText(null, t[0] != null ? t[0] : "");
        }
    }
}
