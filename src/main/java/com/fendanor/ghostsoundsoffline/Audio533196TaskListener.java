package com.fendanor.ghostsoundsoffline;

final class Audio533196TaskListener implements ResultListenerHolder.ResultListener {
	final Audio533196 owner;
	final AudioItem item;

	Audio533196TaskListener(Audio533196 audio533196, AudioItem audioitem) {
		owner = audio533196;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		// Delegates to the owner with the item this listener was created for.
		owner.onTrackInfoLoaded(item, trackmetadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 store the returned page; all other codes are ignored.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
			return;
		}
	}
}
