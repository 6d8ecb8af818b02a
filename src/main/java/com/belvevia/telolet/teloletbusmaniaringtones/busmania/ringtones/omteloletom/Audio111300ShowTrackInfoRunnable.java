/*
 * Shows track info for an item from its own title and description only. run() removes dialog 3,
 * clears the pending lookup, refreshes the list, blanks artist, album, year and shoutcast, resets
 * the scroll, sets showingTrackInfo and shows dialog 2.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111300ShowTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audio111300 activity;

    Audio111300ShowTrackInfoRunnable(Audio111300 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    public final void run()
    {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.notifyDataSetChanged();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
