/*
 * Error path of a track info lookup: the DIALOG_GETTING_TRACK_INFO dialog is removed and a long
 * toast says the track info could not be fetched.
 */
package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio533215ToastRunnable implements Runnable {

    final Audio533215 activity;

    Audio533215ToastRunnable(Audio533215 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio533215.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(
                activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
