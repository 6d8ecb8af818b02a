/*
 * Passes the result of a stream metadata lookup for the captured item to the owner's
 * showTrackInfo, and keeps the url of some failures in the owner's lastBadUrl.
 */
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
  public final void onMetadata(StreamMetadata metadata)
  {
    // The metadata object goes on unchanged, together with the item given at creation.
    this.owner.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onFailure(String url, int code)
  {
    // Only a bad or missing status page keeps the url in lastBadUrl; other codes are dropped.
    if ((code == StreamMetadataTask.BAD_STATUS_PAGE) || (code == StreamMetadataTask.NO_STATUS_PAGE)) {
      this.owner.lastBadUrl = url;
    }
  }
}
