package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

/**
 * Failure path of a track info lookup. It needs only the activity.
 */
final class Audio533205ToastRunnable
  implements Runnable
{
  final Audio533205 activity;
  
  Audio533205ToastRunnable(Audio533205 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    // Dismisses the progress dialog and shows a long toast instead of opening the track dialog.
    this.activity.removeDialog(Audio533205.PROGRESS_DIALOG);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
