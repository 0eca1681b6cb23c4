/*
 * Closes dialog 3 on the owner activity, then shows a long toast with the unable_to_get_track_info
 * text.
 */
package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio597966ToastRunnable implements Runnable {
    final Audio597966 owner;

    Audio597966ToastRunnable(Audio597966 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
