/*
 * Runnable that closes dialog 3 of the owning activity and then shows a long toast saying the
 * track info could not be fetched.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

    final Audio111343 owner;

    ShowTrackInfoErrorRunnable(Audio111343 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is closed before the toast appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
