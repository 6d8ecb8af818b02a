/*
 * Holds one parse of a SHOUTcast status line. StreamMetadataTask sets the public counters after
 * construction, while the constructor fixes the song title. One shared empty instance stands for
 * the lack of metadata.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * The status of a live stream's SHOUTcast server, as its /7.html page gives it: whether the
 * stream is up, the listener counts, the bitrate and the song now playing.
 */
public class StreamMetadata {

    /**
     * The shared empty value has the title "" and every counter at 0, so its online field reads as
     * down.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** Non-zero when the stream is up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    private final String songTitle;

    StreamMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    /**
     * The one "no metadata" value; callers compare with it by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * @return the song now playing, "" when unknown (never null)
     */
    public String getSongTitle() {
        return songTitle;
    }
}
