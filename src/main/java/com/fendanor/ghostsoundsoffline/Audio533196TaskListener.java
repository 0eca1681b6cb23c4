package com.fendanor.ghostsoundsoffline;

final class Audio533196TaskListener implements ResultListenerHolder.ResultListener {
	final Audio533196 activity;
	final AudioItem item;

	Audio533196TaskListener(Audio533196 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		// Delegates to the activity with the item this listener was created for.
		activity.onTrackInfoLoaded(item, metadata);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only UNPARSEABLE and NOT_A_STATUS_PAGE store the uri; all other codes are ignored.
		if (code == LiveStreamInfoTask.UNPARSEABLE || code == LiveStreamInfoTask.NOT_A_STATUS_PAGE) {
			activity.lastBadHtml = uri;
			return;
		}
	}
}
