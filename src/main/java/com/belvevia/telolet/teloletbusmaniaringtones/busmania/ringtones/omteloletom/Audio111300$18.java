package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111300$18 implements Runnable
{
    final AudioItem item;
    final Audio111300 activity;

    Audio111300$18(Audio111300 audio111300, AudioItem item)
    {
        this.activity = audio111300;
        this.item = item;
    }

    public final void run()
    {
        // Fills the track info from the item alone, so artist, album, year and shoutcast are
        // always blank before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfoStrings();
        activity.notifyDataSetChanged();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoQueryWithLastSong();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
