/*
 * Closes dialog 3 on the outer activity and shows a long toast with the unable_to_get_track_info
 * text.
 */
package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio607465ToastRunnable implements Runnable {
	final Audio607465 outer;
	
	Audio607465ToastRunnable(final Audio607465 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.removeDialog(3);		
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
