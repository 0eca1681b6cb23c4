package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio533219ToastRunnable implements Runnable
{
    final Audio533219 this$0;

    Audio533219ToastRunnable(Audio533219 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
