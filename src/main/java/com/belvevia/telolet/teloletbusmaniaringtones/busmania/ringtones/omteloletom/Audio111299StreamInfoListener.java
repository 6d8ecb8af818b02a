package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * Passes its own item to outer with every metadata result; a message with any other code leaves
 * mStreamMessage unchanged.
 */
final class Audio111299StreamInfoListener implements StreamMetadataTask.Listener {
  final Audio111299 outer;
  final AudioItem item;

  Audio111299StreamInfoListener(Audio111299 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onFailure(String message, int code) {
    // only codes -3 and -1 keep the message
    if ((code == -3)
        || (code == -1))
      outer.lastBadHtml = message;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    outer.showTrackInfo(item, metadata);
  }
}
