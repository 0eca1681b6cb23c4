package com.fendanor.ghostsoundsoffline;

final class TrackInfoResultListener implements ResultListenerHolder.ResultListener {

	final Audio533220 outer;
	final AudioItem item;
	
	TrackInfoResultListener(Audio533220 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}
	
	public final void onResult(TrackMetadata result)
	{
		this.outer.showTrackInfo(this.item, result);
	}
	
	public final void onError(String result, int errorId)
	{
		// Only NOT_A_STATUS_PAGE and UNPARSEABLE keep the returned text in lastHtml; every other
		// code is ignored.
		switch (errorId){
			case LiveStreamInfoTask.NOT_A_STATUS_PAGE:
			case LiveStreamInfoTask.UNPARSEABLE:
				outer.lastHtml = result;
			break;
		}
	}
}
