/*
 * Takes the result of a track-info fetch for one item, copies it and the item's title and
 * description into the owner's track-info fields, and opens dialog 2.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111325TrackInfoCallback implements TrackInfoListener
{
  final Audio111325 owner;
  final AudioItem  item;
  
  Audio111325TrackInfoCallback(Audio111325 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and year
    // blank. The fields are set before showDialog uses them.
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    

    this.owner.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Shoutcast is always emptied here, whatever the result holds.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    
    // Here prepareTrackInfoDialog runs after the fields are filled, the reverse of the order in
    // the runnable that shows the item without a result.
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
