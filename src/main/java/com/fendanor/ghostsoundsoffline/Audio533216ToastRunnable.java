/*
 * Failure path: removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fendanor.ghostsoundsoffline;

import android.widget.Toast;

final class Audio533216ToastRunnable implements Runnable
{

	final Audio533216 activity;

	Audio533216ToastRunnable(Audio533216 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
