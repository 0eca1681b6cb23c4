package com.fendanor.ghostsoundsoffline;

/**
 * Result listener for track info; it shows the result for the item it holds.
 */
final class Audio533216TaskListener implements ResultListenerHolder.ResultListener
{

	final Audio533216 this$0;
	final AudioItem val$item;

	Audio533216TaskListener(Audio533216 audio533216, AudioItem audioitem)
	{
		this$0 = audio533216;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata result)
	{
		this$0.showTrackInfo(val$item, result);
	}

	@Override
	public final void onError(String message, int warningCode)
	{
		switch (warningCode)
		{
		default:
			break;

		// Only warning codes -3 and -1 keep the message as lastHtmlResponse; all other codes are
		// ignored.
		case -3: 
		case -1: 
			this$0.lastHtmlResponse = message;
			break;
		}
	}
}
