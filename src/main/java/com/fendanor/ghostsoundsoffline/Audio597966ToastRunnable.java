package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a toast that track info could not be loaded.
 */
final class Audio597966ToastRunnable implements Runnable {
    final Audio597966 owner;

    Audio597966ToastRunnable(Audio597966 audio597966) {
        this.owner = audio597966;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
