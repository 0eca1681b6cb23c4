/*
 * Callback that removes dialog 3, fills the activity's track-info fields from the item and the
 * received TrackInfo, refreshes the views and shows dialog 2.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533196TrackInfoListener implements TrackInfoCallback {
	final Audio533196 activity;
	final AudioItem item;

	Audio533196TrackInfoListener(Audio533196 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null info still opens the dialog, with only the title and description carrying data.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackDialog();
		activity.showDialog(2);
	}
}
