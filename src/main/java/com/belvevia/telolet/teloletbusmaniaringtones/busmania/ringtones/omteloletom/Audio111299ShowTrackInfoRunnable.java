/*
 * Runs when track info is not available for an item: it closes the progress dialog and opens the
 * track info dialog with only the item's title and description filled in.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * Same steps as Audio111299TrackInfoCallback with a null trackInfo.
 */
final class Audio111299ShowTrackInfoRunnable implements Runnable {
  final Audio111299 outer;
  final AudioItem item;

  Audio111299ShowTrackInfoRunnable(Audio111299 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(Audio111299.GETTING_TRACK_INFO_DIALOG);
    outer.clearPendingTrackInfo();
    outer.updateTrackInfoViews();
    // All the fields are set before showDialog, so the dialog shows this item's values and none
    // left from the previous one.
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoYear = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.resetTrackInfoScroll();
    outer.showingTrackInfo = true;
    outer.showDialog(Audio111299.VIEW_TRACK_INFO);
  }
}
