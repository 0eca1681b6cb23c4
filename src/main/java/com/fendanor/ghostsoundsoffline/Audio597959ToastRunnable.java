/*
 * Closes dialog 3 on the activity, then shows a long toast with the unable_to_get_track_info text;
 * it holds no state beyond the activity.
 */
package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio597959ToastRunnable
    implements Runnable
{
    final Audio597959 activity;

    Audio597959ToastRunnable(Audio597959 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
