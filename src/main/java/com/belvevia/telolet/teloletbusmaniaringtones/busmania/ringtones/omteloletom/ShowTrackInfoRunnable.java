/*
 * Runnable that removes dialog 3 and shows dialog 2 on the activity. It fills the track info
 * fields from the item alone, leaves the other fields blank, and marks track info as shown.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio111296 audio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio111296 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);

        audio.resetTrackInfoState();
        // This path always shows empty artist, album and year, with title and description taken
        // from the item.
        audio.updateTrackInfoViews();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.resetTrackInfoScroll();

        // showDialog builds the dialog synchronously when it is first shown, so the flag is
        // already true by then.
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
