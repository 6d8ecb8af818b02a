/*
 * Turns milliseconds into minutes and seconds. Partial seconds are dropped and minutes never roll
 * into hours, so 3723000 gives "62:03".
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import java.util.Locale;

/**
 * Formats a playback position or duration.
 */
public class TimeFormatter {

    /** Milliseconds as "m:ss", e.g. 0 as "0:00" and 75000 as "1:15". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
