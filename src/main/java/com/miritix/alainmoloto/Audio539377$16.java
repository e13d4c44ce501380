package com.miritix.alainmoloto;

final class Audio539377$16
  implements StreamMetadataTask.ResultListener
{
  final Audio539377 this$0;
  final AudioItem val$item;
  
  Audio539377$16(Audio539377 audio539377, AudioItem audioitem)
  {
    this$0 = audio539377;
    val$item = audioitem;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streaminfo)
  {
    this$0.showTrackInfo(val$item, streaminfo);
  }
  
  @Override
  public final void onStatus(String s, int i)
  {
    // Only status codes -3 and -1 store the message. Other codes are ignored.
    if (i == -3 || i == -1)
    {
      this$0.streamStatusMessage = s;
    }
  }
}
