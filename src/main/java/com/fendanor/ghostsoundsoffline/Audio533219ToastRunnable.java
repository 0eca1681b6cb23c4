/*
 * Failure path of a track info lookup: dialog 3 is removed and a long toast shows
 * unable_to_get_track_info.
 */
package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio533219ToastRunnable implements Runnable
{
    final Audio533219 activity;

    Audio533219ToastRunnable(Audio533219 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
