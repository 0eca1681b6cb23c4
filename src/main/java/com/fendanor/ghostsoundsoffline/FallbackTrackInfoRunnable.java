/*
 * Shows track info built only from the item's title and description, with artist, album, year and
 * shoutcast left blank, and replaces dialog 3 with dialog 2.
 */
package com.fendanor.ghostsoundsoffline;

final class FallbackTrackInfoRunnable implements Runnable
{
	final Audio533220 outer;
	final AudioItem item;
	
	FallbackTrackInfoRunnable(Audio533220 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}
	
	public final void run()
	{
		outer.removeDialog(3);
		this.outer.resetTrackInfo();
		// Here the dialog is prepared before the fields are filled and the views updated.
		outer.prepareTrackDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
