package com.fendanor.ghostsoundsoffline;

/*
 * Listener for track info results from LiveStreamInfoTask.
 */
final class Audio607465TaskListener implements ResultListenerHolder.ResultListener {
	/**
	 * Results and errors always refer to the item given here, not to whatever is showing now.
	 */
	final Audio607465 outer;
  final AudioItem item; 
	Audio607465TaskListener(final Audio607465 outer, final AudioItem item) {
		this.outer = outer;
    this.item = item;
	}

	@Override
	public void onResult(TrackMetadata metadata) {
		// The metadata goes straight to showTrackInfo together with this listener's item.
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public void onError(String badhtml, int errcode) {
		// Only UNPARSEABLE and NOT_A_STATUS_PAGE keep the failing HTML on the outer object; other
		// errors are ignored and show nothing.
		if (errcode == LiveStreamInfoTask.UNPARSEABLE || errcode == LiveStreamInfoTask.NOT_A_STATUS_PAGE) {
      outer.lastBadHtml = badhtml;
    }
	}
}
