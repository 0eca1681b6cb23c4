/*
 * Runs when a track-info lookup finishes. It closes dialog 3 and calls dismissTrackInfoViewer,
 * then writes the outer object's track fields and refreshes the views. showingTrackInfo is set
 * before prepareTrackDialog and showDialog(2).
 */
package com.fendanor.ghostsoundsoffline;

/*
 * Listener for track info; fills in and shows the track info viewer.
 */
final class Audio607465TrackInfoListener implements TrackInfoCallback {
	final Audio607465 outer;
  final AudioItem item;

	Audio607465TrackInfoListener(final Audio607465 outer, final AudioItem item) {
		this.outer = outer;
    this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.dismissTrackInfoViewer();
		outer.trackInfoTitle = item.title;
		// A null trackInfo yields empty artist, album and year strings; the shoutcast field is
		// blanked in every case.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackDialog();
		outer.showDialog(2);
	}
}
