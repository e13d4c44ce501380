/*
 * A listener tied to one Audio539335 and one AudioItem. Stream info goes straight to the
 * activity's showTrackInfo, together with the item captured at construction.
 */
package com.miritix.alainmoloto;

final class Audio539335$16
  implements StreamMetadataTask.ResultListener
{
  final Audio539335 activity;
  final AudioItem item;
  
  Audio539335$16(Audio539335 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    activity.showTrackInfo(item, streamInfo);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only malformed and unreachable status pages store the message. Other codes are ignored.
    if (code == StreamMetadataTask.STATUS_MALFORMED || code == StreamMetadataTask.STATUS_UNREACHABLE)
    {
      activity.streamStatusMessage = message;
    }
  }
}
