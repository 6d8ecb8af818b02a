/*
 * Repeats a task on the main looper every 500 ms by having a wrapper Runnable post itself again
 * after each run.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second, from start() until stop(); the screens flip the
 * elapsed time with it while a track is paused.
 */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after the task has run means a slow task delays later ticks rather
                // than stacking them.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts blinking; a second start keeps the same rate. */
    public void start() {
        // Removing first keeps a single chain alive; the first run comes 500 ms after start, not
        // at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
