package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * Removes dialog 3, fills target's track info fields for item and shows dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    private final Audio111334 target;
    private final AudioItem item;
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        target.removeDialog(3);
        target.clearPendingTask();
        target.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            target.trackInfoArtist = trackInfo.artist;
            target.trackInfoAlbum = trackInfo.album;
            target.trackInfoYear = trackInfo.year;
        }
        else {
            target.trackInfoArtist = "";
            target.trackInfoAlbum = "";
            target.trackInfoYear = "";
        }
        target.trackInfoShoutcast = "";
        target.trackInfoDescription = item.description;
        target.resetTrackInfoScroll();
        // Every field is set before showDialog(2) is called.
        target.showingTrackInfo = true;
        target.enableMediaButtons();
        target.showDialog(2);
    }
    
    TrackInfoLoadedListener(Audio111334 target, AudioItem item) {
        this.target = target;
        this.item = item;
    }
}
