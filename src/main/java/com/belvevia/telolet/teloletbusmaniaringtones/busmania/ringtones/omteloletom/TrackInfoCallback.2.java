package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio111343 owner;
    final AudioItem item;

    TrackInfoCallback(Audio111343 audio111343, AudioItem audioitem) {
        owner = audio111343;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
        // year with empty strings instead of leaving the previous track's values.
        owner.removeDialog(3);
        Audio111343.clearTrackState(owner);
        owner.trackTitle = item.title;
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio111343.updateTrackInfoText(owner);
        owner.showingTrackInfo = true;
        Audio111343.prepareTrackInfoView(owner);
        owner.showDialog(2);
    }
}
