/*
 * Closes dialog 3 and calls dismissTrackInfoViewer before prepareTrackDialog. It then writes the
 * item's title and description and blanks artist, album, year and shoutcast. Finally it updates
 * the views, sets showingTrackInfo and shows dialog 2.
 */
package com.fendanor.ghostsoundsoffline;

/*
 * Shows the track info viewer with only the item's own title and description.
 */
final class Audio607465ShowTrackInfoRunnable implements Runnable {
	final Audio607465 outer;
  final AudioItem item;
	Audio607465ShowTrackInfoRunnable(final Audio607465 outer, final AudioItem item) {
		this.outer = outer;
    this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		outer.dismissTrackInfoViewer();
		outer.prepareTrackDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
