package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast saying track info is unavailable.
 */
final class Audio111299TrackInfoErrorRunnable implements Runnable {
  final Audio111299 outer;

  Audio111299TrackInfoErrorRunnable(Audio111299 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(Audio111299.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
