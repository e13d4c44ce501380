/*
 * A callback that dismisses dialog 3 once playlist info arrives. It then fills the activity's
 * track info fields from the captured item and that info, refreshes the views and header, and
 * shows dialog 2.
 */
package com.miritix.alainmoloto;

final class Audio539335$17
  implements PlaylistCallback
{
  final Audio539335 activity;
  final AudioItem item;
  
  Audio539335$17(Audio539335 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onPlaylistInfo(PlaylistInfo playlistInfo)
  {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    if (playlistInfo != null) {
      activity.trackInfoArtist = playlistInfo.artist;
    }
    if (playlistInfo != null) {
      activity.trackInfoAlbum = playlistInfo.album;
    }
    if (playlistInfo != null) {
      activity.trackInfoYear = playlistInfo.year;
    }
    // A null info sets artist, album and year to empty strings instead of leaving them as they
    // were.
    if (playlistInfo == null)
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.updateTrackInfoHeader();
    activity.showDialog(2);
  }
}
