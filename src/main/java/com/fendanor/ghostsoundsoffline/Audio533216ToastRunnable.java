package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio533216ToastRunnable implements Runnable
{

	final Audio533216 this$0;

	Audio533216ToastRunnable(Audio533216 audio533216)
	{
		this$0 = audio533216;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
