/*
 * A single-method callback, so a lambda or an anonymous class can receive the tags.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * Told on the main thread the tags of a track file, or null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
