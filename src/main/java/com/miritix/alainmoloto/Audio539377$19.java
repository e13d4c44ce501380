/*
 * A Runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.miritix.alainmoloto;

import android.widget.Toast;

final class Audio539377$19
  implements Runnable
{
  final Audio539377 activity;
  
  Audio539377$19(Audio539377 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
