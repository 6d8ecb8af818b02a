package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111300$17 implements TrackInfoListener
{
    final AudioItem item;
    final Audio111300 activity;

    Audio111300$17(Audio111300 audio111300, AudioItem item)
    {
        this.activity = audio111300;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
        // year rather than leaving earlier values in place.
        activity.removeDialog(3);
        activity.resetTrackInfoStrings();
        activity.trackInfoTitle = item.title;

        if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

        // The shoutcast field is always blank, and the description always comes from the item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoQueryWithLastSong();
        activity.showingTrackInfo = true;
        activity.notifyDataSetChanged();
        activity.showDialog(2);
    }
}
