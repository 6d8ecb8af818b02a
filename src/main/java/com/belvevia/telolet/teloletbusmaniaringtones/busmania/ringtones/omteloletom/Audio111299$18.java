package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * Same steps as Audio111299$17 with a null trackInfo, except that hideTrackInfoImmediate runs
 * before the fields are set.
 */
final class Audio111299$18 implements Runnable {
  final Audio111299 outer;
  final AudioItem item;

  Audio111299$18(Audio111299 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.minimizeTrackInfo();
    outer.hideTrackInfoImmediate();
    outer.mLogTitle = item.title;
    outer.mStreamArtist = "";
    outer.mStreamSong = "";
    outer.mStreamAlbum = "";
    outer.mStreamUrl = "";
    outer.mLogId = item.id;
    outer.showTrackInfo();
    outer.mShowTrackInfo = true;
    outer.showDialog(2);
  }
}
