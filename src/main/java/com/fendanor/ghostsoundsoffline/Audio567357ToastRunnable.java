/*
 * Failure path: dialog 3 is removed and the unable_to_get_track_info message shows as a long
 * toast.
 */
package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio567357ToastRunnable implements Runnable {
    final Audio567357 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio567357ToastRunnable(Audio567357 audio) {
        activity = audio;
    }
}
