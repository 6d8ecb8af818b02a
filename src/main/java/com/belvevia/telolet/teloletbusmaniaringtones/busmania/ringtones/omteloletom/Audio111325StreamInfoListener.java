package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111325StreamInfoListener implements StreamMetadataTask.Listener
{
  final Audio111325 owner;
  final AudioItem  item;
  
  Audio111325StreamInfoListener(Audio111325 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(StreamMetadata stream)
  {
    this.owner.showTrackInfo(this.item, stream);
  }
  
  @Override
  public final void onFailure(String url, int code)
  {
    // Only codes -3 and -1 keep the stream url in lastBadUrl; other failure codes are dropped.
    if ((code == -3) || (code == -1)) {
      this.owner.lastBadUrl = url;
    }
  }
}
