package com.miritix.alainmoloto;

import android.widget.Toast;

final class Audio539335$19
  implements Runnable
{
  final Audio539335 this$0;
  
  Audio539335$19(Audio539335 audio539335)
  {
    this$0 = audio539335;
  }
  
  @Override
  public final void run()
  {
    // Removes dialog 3 and reports the failure in a long toast.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
