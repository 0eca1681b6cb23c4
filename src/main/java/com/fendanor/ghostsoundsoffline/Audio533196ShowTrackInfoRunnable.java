package com.fendanor.ghostsoundsoffline;

final class Audio533196ShowTrackInfoRunnable implements Runnable {
	final Audio533196 owner;
	final AudioItem item;

	Audio533196ShowTrackInfoRunnable(Audio533196 audio533196, AudioItem audioitem) {
		owner = audio533196;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This path never has track metadata, so every field except title and description is
		// blanked before dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
