package com.miritix.alainmoloto;

final class Audio539377$17
  implements PlaylistCallback
{
  final Audio539377 this$0;
  final AudioItem val$item;
  
  Audio539377$17(Audio539377 audio539377, AudioItem audioitem)
  {
    this$0 = audio539377;
    val$item = audioitem;
  }
  
  @Override
  public final void onPlaylistInfo(PlaylistInfo playlistinfo)
  {
    // Dialog 3 is removed before the filled-in track info is shown in dialog 2.
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = val$item.title;
    if (playlistinfo != null) {
      this$0.trackInfoArtist = playlistinfo.artist;
    }
    if (playlistinfo != null) {
      this$0.trackInfoAlbum = playlistinfo.album;
    }
    if (playlistinfo != null) {
      this$0.trackInfoYear = playlistinfo.year;
    }
    // With no playlist info, artist, album and year become empty strings.
    if (playlistinfo == null)
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.refreshTrackInfoViews();
    // Order: views are refreshed, the flag is set, the header is updated, then the dialog is
    // shown.
    this$0.showingTrackInfo = true;
    this$0.updateTrackInfoHeader();
    this$0.showDialog(2);
  }
}
