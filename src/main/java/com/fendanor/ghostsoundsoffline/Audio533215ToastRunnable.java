package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio533215ToastRunnable implements Runnable {

    final Audio533215 activity;

    Audio533215ToastRunnable(Audio533215 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // dialog 3: progress
        activity.removeDialog(3);
        Toast.makeText(
                activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
