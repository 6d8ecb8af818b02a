/*
 * Runnable that fills the owning activity's track fields from one AudioItem, then closes dialog 3
 * and opens dialog 2 only after the fields are set.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class ApplyTrackInfoRunnable implements Runnable {

    final Audio111343 owner;
    final AudioItem item;

    ApplyTrackInfoRunnable(Audio111343 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio111343.clearPendingFetch(owner);
        Audio111343.prepareTrackInfoView(owner);
        owner.trackTitle = item.title;
        // The item supplies only a title and a description, so these fields are cleared to keep
        // values from an earlier track from remaining.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio111343.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
