/*
 * Gives the playback preferences; the player type is fixed and the context is not used.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public class PodcastPreferences {

    /** The player type; tracks are always played as streams by the audio service. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
