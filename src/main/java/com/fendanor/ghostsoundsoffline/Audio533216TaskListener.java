package com.fendanor.ghostsoundsoffline;

/**
 * Result listener for track info; it shows the result for the item it holds.
 */
final class Audio533216TaskListener implements ResultListenerHolder.ResultListener
{

	final Audio533216 activity;
	final AudioItem item;

	/**
	 * The item is captured here, so the result belongs to the request that made this listener.
	 */
	Audio533216TaskListener(Audio533216 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// The default label comes first, but its place in a switch does not change which case
		// matches.
		switch (code)
		{
		default:
			break;

		// Only UNPARSEABLE and NOT_A_STATUS_PAGE keep the uri as lastHtmlResponse; all other codes
		// are ignored.
		case LiveStreamInfoTask.UNPARSEABLE: 
		case LiveStreamInfoTask.NOT_A_STATUS_PAGE: 
			activity.lastHtmlResponse = uri;
			break;
		}
	}
}
