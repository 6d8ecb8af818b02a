package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111299$17 implements TrackInfoListener {
  final Audio111299 outer;
  final AudioItem item;

  Audio111299$17(Audio111299 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.minimizeTrackInfo();
    outer.mLogTitle = item.title;
    // A null trackInfo clears artist, song and album, so no values from the previous item remain.
    if (trackInfo != null) {
      outer.mStreamArtist = trackInfo.artist;
      outer.mStreamSong = trackInfo.song;
      outer.mStreamAlbum = trackInfo.album;
    } else {
      outer.mStreamArtist = "";
      outer.mStreamSong = "";
      outer.mStreamAlbum = "";
    }
    // The URL is cleared even when trackInfo is present.
    outer.mStreamUrl = "";
    outer.mLogId = item.id;
    outer.showTrackInfo();
    outer.mShowTrackInfo = true;
    outer.hideTrackInfoImmediate();
    outer.showDialog(2);
  }
}
