/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable; no track-info fields
 * change and dialog 2 is not shown.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.widget.Toast;

final class Audio111300TrackInfoErrorRunnable implements Runnable
{
    final Audio111300 activity;

    Audio111300TrackInfoErrorRunnable(Audio111300 activity)
    {
        this.activity = activity;
    }

    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
