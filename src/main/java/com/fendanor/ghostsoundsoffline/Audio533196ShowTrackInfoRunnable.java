/*
 * Runnable that swaps dialog 3 for dialog 2, filling the activity's track-info fields from the
 * item's title and description and blanking artist, album, year and shoutcast.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533196ShowTrackInfoRunnable implements Runnable {
	final Audio533196 activity;
	final AudioItem item;

	Audio533196ShowTrackInfoRunnable(Audio533196 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
