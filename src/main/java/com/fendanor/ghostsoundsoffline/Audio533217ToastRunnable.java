package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio533217ToastRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio533217 audio;

    Audio533217ToastRunnable(Audio533217 audio533217)
    {
        super();
        audio = audio533217;
    }
}
