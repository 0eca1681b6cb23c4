package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio533196ToastRunnable implements Runnable {
	final Audio533196 owner;

	Audio533196ToastRunnable(Audio533196 audio533196) {
		owner = audio533196;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before showing the failure toast. The value 1 passed to the toast is
		// Toast.LENGTH_LONG.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
