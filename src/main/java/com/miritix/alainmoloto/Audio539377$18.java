package com.miritix.alainmoloto;

final class Audio539377$18
  implements Runnable
{
  final Audio539377 this$0;
  final AudioItem val$item;
  
  Audio539377$18(Audio539377 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.updateTrackInfoHeader();
    this$0.showDialog(2);
  }
}
