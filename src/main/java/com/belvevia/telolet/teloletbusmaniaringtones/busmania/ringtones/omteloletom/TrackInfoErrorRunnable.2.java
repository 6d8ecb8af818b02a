package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio111334 target;
    
    @Override
    public final void run() {
        this.target.removeDialog(3);
        // Toast needs a thread with a Looper, so this must run on such a thread.
        Toast.makeText(this.target, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    TrackInfoErrorRunnable(Audio111334 service) {
        this.target = service;
    }
}
