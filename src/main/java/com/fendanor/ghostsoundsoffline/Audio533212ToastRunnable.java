/*
 * Failure path of a track info lookup: removes dialog 3 and shows unable_to_get_track_info as a
 * long toast.
 */
package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio533212ToastRunnable
  implements Runnable
{
  final Audio533212 activity;
  
  Audio533212ToastRunnable(Audio533212 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
