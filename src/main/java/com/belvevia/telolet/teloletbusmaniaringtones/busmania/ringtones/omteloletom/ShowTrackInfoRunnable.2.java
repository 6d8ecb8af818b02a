package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * Shows item's title and description in dialog 2 without track details; artist, album, year and
 * shoutcast are set to empty strings.
 */
final class ShowTrackInfoRunnable implements Runnable {
    private final Audio111334 service;
    private final AudioItem item;
    
    @Override
    public final void run() {
        this.service.removeDialog(3);
        this.service.clearTrackInfo();
        this.service.enableMediaButtons();
        this.service.trackInfoTitle = this.item.title;
        this.service.trackInfoArtist = "";
        this.service.trackInfoAlbum = "";
        this.service.trackInfoYear = "";
        this.service.trackInfoShoutcast = "";
        this.service.trackInfoDescription = this.item.description;
        this.service.prepareForMediaButton();
        this.service.showingTrackInfo = true;
        service.showDialog(2);
    }
    
    ShowTrackInfoRunnable(Audio111334 service, AudioItem item) {
        this.service = service;
        this.item = item;
    }
}
