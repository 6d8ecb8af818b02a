/*
 * Handles the result of a track-info fetch for one item: it fills the owner activity's track-info
 * fields, with artist, album and year from the result when there is one, and then opens the info
 * dialog in place of the progress dialog.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * Shows the track info dialog once the track info has been fetched.
 */
final class Audio111301TrackInfoCallback implements TrackInfoListener {
	final Audio111301 owner;
	final AudioItem item;

	Audio111301TrackInfoCallback(Audio111301 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// The progress dialog is removed before the info dialog is shown.
		owner.removeDialog(Audio111301.TRACK_PROGRESS_DIALOG);

		owner.pendingTask = null;

		// Save the track metadata in memory
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			// With no track info the fields become empty strings rather than null.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always emptied on this path; no result value reaches it.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		// Display track info
		owner.showingTrackInfo = true;
		// pendingItem is dropped last, right before the dialog opens.
		owner.pendingItem = null;
		// The fields and showingTrackInfo are set before showDialog, so they are in place when
		// it is shown.
		owner.showDialog(Audio111301.TRACK_INFO_DIALOG);

	}
}
