/*
 * A Runnable that shows track info for the captured item without playlist or stream data. Artist,
 * album, year and shoutcast are blank; title and description come from the item.
 */
package com.miritix.alainmoloto;

final class Audio539335$18
  implements Runnable
{
  final Audio539335 activity;
  final AudioItem item;
  
  Audio539335$18(Audio539335 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    // The header is updated only after the showingTrackInfo flag is set.
    activity.updateTrackInfoHeader();
    activity.showDialog(2);
  }
}
