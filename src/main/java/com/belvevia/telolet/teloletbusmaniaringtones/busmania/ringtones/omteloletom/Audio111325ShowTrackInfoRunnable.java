/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * empty, and opens dialog 2 after removing dialog 3.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111325ShowTrackInfoRunnable implements Runnable
{
  final Audio111325 owner;
  final AudioItem  item;
  
  Audio111325ShowTrackInfoRunnable(Audio111325 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Shows dialog 2 with no lookup result: only title and description are filled. Unlike the info
    // callback, prepareTrackInfoDialog runs before the fields are set.
    this.owner.removeDialog(3);
    // Every field is set explicitly below, after clearTrackInfo, so the values they end with come
    // from this item.
    this.owner.clearTrackInfo();
    this.owner.prepareTrackInfoDialog();
    

    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    

    // Called last, once all fields and showingTrackInfo are in place.
    this.owner.showDialog(2);
  }
}
