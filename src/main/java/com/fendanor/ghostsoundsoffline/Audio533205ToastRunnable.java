package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio533205ToastRunnable
  implements Runnable
{
  final Audio533205 activity;
  
  Audio533205ToastRunnable(Audio533205 paramAudio533205)
  {
    this.activity = paramAudio533205;
  }
  
  @Override
  public final void run()
  {
    // Dismisses dialog 3 and shows a long toast instead of opening the track dialog.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
