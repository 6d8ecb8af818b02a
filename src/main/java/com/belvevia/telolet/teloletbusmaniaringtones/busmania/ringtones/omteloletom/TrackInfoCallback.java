/*
 * Callback that receives looked-up track info for an item and shows it. It removes dialog 3 and
 * takes the title and description from the item. Artist, album and year come from the TrackInfo,
 * or are blank when it is null, and dialog 2 is then shown.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio111296 audio;
    final AudioItem item;
    
    TrackInfoCallback(Audio111296 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);

        audio.resetTrackInfoState();

        audio.trackInfoTitle = item.title;

        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // Views are refreshed only after every field is set, so they show the values assigned
        // above.
        audio.updateTrackInfoViews();
        audio.showDialog(2);
    }
}
