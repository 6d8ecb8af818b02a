/*
 * Holds one playlist track and travels between components as a Parcelable. The type decides which
 * checks hold: only FILE tracks are cacheable, only STREAM tracks are live, and asset tracks never
 * offer a share address. Two tracks are judged the same by uri alone.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a file bundled in the playlist's asset folder, a remote file that may be
 * downloaded to the cache, or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track's sound comes from. */
    public enum TrackType {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Compared by reference in isSameAs, so it never matches any track, not even itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** The asset file name (relative to the playlist's folder), or the file's or stream's URL. */
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file (not a live stream) that can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /** The uri is a public web address, worth adding to a share text. */
    public boolean hasShareableUri() {
        // The scheme is checked by string prefix only, so an uppercase HTTP prefix does not count.
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two null uris as equal, so two non-EMPTY items with no uri are
        // the same.
        return other != null && other != EMPTY && this != EMPTY && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first argument gives false; isSameAs handles a null second one.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order written here must match the reads in CREATOR: uri, title, description, type
        // name, then artist, album and year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            // artist, album and year are not constructor arguments, so they are read after the
            // item is built, in the order written.
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
