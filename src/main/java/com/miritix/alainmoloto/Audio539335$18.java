package com.miritix.alainmoloto;

final class Audio539335$18
  implements Runnable
{
  final Audio539335 this$0;
  final AudioItem val$item;
  
  Audio539335$18(Audio539335 audio539335, AudioItem audioitem)
  {
    this$0 = audio539335;
    val$item = audioitem;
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
