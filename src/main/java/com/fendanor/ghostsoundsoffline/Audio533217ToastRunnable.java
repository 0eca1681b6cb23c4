/*
 * Error path for a track info lookup: removes dialog 3, then shows unable_to_get_track_info as a
 * long toast.
 */
package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio533217ToastRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio533217 audio;

    Audio533217ToastRunnable(Audio533217 activity)
    {
        super();
        audio = activity;
    }
}
