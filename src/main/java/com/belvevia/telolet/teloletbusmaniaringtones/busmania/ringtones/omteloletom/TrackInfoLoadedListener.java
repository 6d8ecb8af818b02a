package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * Removes the progress dialog, fills target's track info fields for item and shows the track
 * info dialog.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    private final Audio111334 target;
    private final AudioItem item;
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        target.removeDialog(Audio111334.DIALOG_PROGRESS);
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
        // Every field is set before the track info dialog is shown.
        target.showingTrackInfo = true;
        target.enableMediaButtons();
        target.showDialog(Audio111334.DIALOG_TRACK_INFO);
    }
    
    TrackInfoLoadedListener(Audio111334 target, AudioItem item) {
        this.target = target;
        this.item = item;
    }
}
