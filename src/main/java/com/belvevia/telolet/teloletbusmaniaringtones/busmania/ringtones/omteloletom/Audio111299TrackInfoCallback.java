package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111299TrackInfoCallback implements TrackInfoListener {
  final Audio111299 outer;
  final AudioItem item;

  Audio111299TrackInfoCallback(Audio111299 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(Audio111299.GETTING_TRACK_INFO_DIALOG);
    outer.clearPendingTrackInfo();
    outer.updateTrackInfoViews();
    outer.trackInfoTitle = item.title;
    // A null trackInfo clears artist, year and album, so no values from the previous item remain.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoYear = trackInfo.year;
      outer.trackInfoAlbum = trackInfo.album;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoYear = "";
      outer.trackInfoAlbum = "";
    }
    // The stream status text is cleared even when trackInfo is present.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.resetTrackInfoScroll();
    outer.showingTrackInfo = true;
    outer.showDialog(Audio111299.VIEW_TRACK_INFO);
  }
}
