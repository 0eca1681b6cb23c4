/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio533196ToastRunnable implements Runnable {
	final Audio533196 activity;

	Audio533196ToastRunnable(Audio533196 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before showing the failure toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
