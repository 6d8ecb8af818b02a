/*
 * Ends a failed track-info fetch: removes the owner's progress dialog and shows the
 * unable_to_get_track_info message as a long toast, and no track field changes.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.widget.Toast;

final class Audio111331TrackInfoErrorRunnable implements Runnable {
    final Audio111331 owner;

    Audio111331TrackInfoErrorRunnable(Audio111331 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio111331.TRACK_PROGRESS_DIALOG);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
