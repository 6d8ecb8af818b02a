/*
 * Takes the result of a track-info lookup for one AudioItem and shows it in dialog 2. The title
 * and description come from the item, and artist, album and year come from the TrackInfo. Unlike
 * the runnable that shows only the item's data, it refreshes the list after setting
 * showingTrackInfo, not before.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111300TrackInfoCallback implements TrackInfoListener
{
    final AudioItem item;
    final Audio111300 activity;

    Audio111300TrackInfoCallback(Audio111300 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year rather than leaving earlier values in place.
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;

        if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

        // Shoutcast is blanked whether or not a lookup result arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.notifyDataSetChanged();
        activity.showDialog(2);
    }
}
