/*
 * Takes a track-info fetch result for one item, writes it with the item's title and description
 * into the owner's track fields, and swaps the progress dialog for the info dialog.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111331TrackInfoCallback implements TrackInfoListener {
    final Audio111331 owner;
    final AudioItem item;

    Audio111331TrackInfoCallback(Audio111331 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The title and description always come from the item. Without track info, artist, album and
     * year are cleared to empty strings so values from a previous track do not remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Audio111331.TRACK_PROGRESS_DIALOG);
        // pendingTask is cleared at once, but pendingItem only after the fields are written.
        this.owner.pendingTask = null;
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }

        // The shoutcast field gets no value from the result and is always emptied.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // The info text opens at scroll offset zero.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(Audio111331.TRACK_INFO_DIALOG);
    }
}
