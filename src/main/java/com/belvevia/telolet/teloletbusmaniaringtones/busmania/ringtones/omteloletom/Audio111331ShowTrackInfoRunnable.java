/*
 * Opens the owner's track-info dialog for an item whose info was not fetched, filling the fields
 * from the item alone after the progress dialog is removed.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111331ShowTrackInfoRunnable implements Runnable {
    final Audio111331 owner;
    final AudioItem item;

    Audio111331ShowTrackInfoRunnable(Audio111331 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Same outcome as a track-info result with no info: only the item's title and description are
     * kept, and every other field is cleared.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(Audio111331.TRACK_PROGRESS_DIALOG);
        // Both pending references are cleared first, before any field is written.
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // The info text starts again at scroll offset zero.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio111331.TRACK_INFO_DIALOG);
    }
}
