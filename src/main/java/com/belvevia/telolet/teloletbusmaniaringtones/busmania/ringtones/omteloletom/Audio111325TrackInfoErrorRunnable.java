/*
 * Ends a failed track-info fetch for the owner: dialog 3 is removed and the
 * unable_to_get_track_info message is shown, and no track-info field changes.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.widget.Toast;

final class Audio111325TrackInfoErrorRunnable implements Runnable
{
  final Audio111325 owner;
  
  Audio111325TrackInfoErrorRunnable(Audio111325 owner) { this.owner = owner; }
  
  @Override
  public final void run()
  {
    // Removes dialog 3, then tells the user with a toast that uses owner as its context.
    this.owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
