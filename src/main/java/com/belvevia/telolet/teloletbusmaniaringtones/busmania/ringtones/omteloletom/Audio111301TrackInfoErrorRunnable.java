/*
 * Ends a failed track-info fetch on the owner activity: the progress dialog goes and a long toast
 * with the unable_to_get_track_info text appears, with the owner as its context.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class Audio111301TrackInfoErrorRunnable implements Runnable {
	final Audio111301 owner;

	Audio111301TrackInfoErrorRunnable(Audio111301 owner) {
		this.owner = owner;
	}

	/**
	 * Only hides the progress dialog. The stored track info stays unchanged and the info dialog is
	 * not shown.
	 */
	@Override
	public final void run() {

		// Hide the progress dialog
		owner.removeDialog(Audio111301.TRACK_PROGRESS_DIALOG);

		// Display an error message
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
