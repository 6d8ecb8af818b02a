package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * Passes its own item to outer with every metadata result; a failure with any other code leaves
 * lastBadUrl unchanged.
 */
final class Audio111299StreamInfoListener implements StreamMetadataTask.Listener {
  final Audio111299 outer;
  final AudioItem item;

  Audio111299StreamInfoListener(Audio111299 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onFailure(String url, int code) {
    if ((code == StreamMetadataTask.BAD_STATUS_PAGE)
        || (code == StreamMetadataTask.NO_STATUS_PAGE))
      outer.lastBadUrl = url;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    outer.showTrackInfo(item, metadata);
  }
}
