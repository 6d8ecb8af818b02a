/*
 * Immutable holder of a track file's artist, album and year tags; its constructor is
 * package-private, so only this package builds it.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * The tags read from a track's file. Each may be null when the file does not carry it.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
