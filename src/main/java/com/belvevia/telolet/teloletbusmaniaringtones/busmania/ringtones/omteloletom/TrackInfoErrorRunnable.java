/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio111296 audio;
    
    TrackInfoErrorRunnable(Audio111296 activity)
    {
        audio = activity;
    }
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
