/*
 * Fills the owner activity's track-info fields from the item alone and opens the info dialog, for
 * the case where no track info was fetched.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * Shows the track info dialog without fetched track info.
 */
final class Audio111301ShowTrackInfoRunnable implements Runnable {
	final Audio111301 owner;
	final AudioItem item;

	Audio111301ShowTrackInfoRunnable(Audio111301 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		// Hide the progress dialog
		owner.removeDialog(Audio111301.TRACK_PROGRESS_DIALOG);

		// Both pending references are dropped, so the owner holds nothing of this lookup once the
		// dialog is up.
		owner.pendingTask = null;
		// Unlike the fetched case, pendingItem is cleared here before the fields are set.
		owner.pendingItem = null;

		// Save the track metadata in memory (the fetched parts stay empty)
		owner.trackInfoTitle = item.title;
		// Cleared so nothing from a previously shown track remains.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The dialog's text starts again at scroll offset zero.
		owner.trackInfoScrollY = 0;

		// Display track info
		owner.showingTrackInfo = true;
		owner.showDialog(Audio111301.TRACK_INFO_DIALOG);

	}
}
