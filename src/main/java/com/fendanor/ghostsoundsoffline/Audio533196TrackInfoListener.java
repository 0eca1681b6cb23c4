package com.fendanor.ghostsoundsoffline;

final class Audio533196TrackInfoListener implements TrackInfoCallback {
	final Audio533196 owner;
	final AudioItem item;

	Audio533196TrackInfoListener(Audio533196 audio533196, AudioItem audioitem) {
		owner = audio533196;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is dismissed before track info dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year fields.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackDialog();
		owner.showDialog(2);
	}
}
