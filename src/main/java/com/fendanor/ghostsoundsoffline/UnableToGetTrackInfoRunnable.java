package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Audio533220 outer;

  UnableToGetTrackInfoRunnable(Audio533220 activity)
  {
    this.outer = activity;
  }

  public final void run()
  {
    this.outer.removeDialog(3);
    // Dialog 3 is removed first so it does not stay open after the failure.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
