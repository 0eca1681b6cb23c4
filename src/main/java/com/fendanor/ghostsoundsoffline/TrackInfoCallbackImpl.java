/*
 * Copies a received TrackInfo, along with the item's title and description, into the activity's
 * track-info fields, then replaces dialog 3 with dialog 2.
 */
package com.fendanor.ghostsoundsoffline;

final class TrackInfoCallbackImpl implements TrackInfoCallback {

	final Audio533220 outer;
	final AudioItem item;
	
	TrackInfoCallbackImpl(Audio533220 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		this.outer.resetTrackInfo();
		outer.trackInfoTitle = this.item.title;
		// A null info leaves artist, album and year as empty strings, which gives the same output
		// as the fallback runnable.
		if (info != null){
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}else{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackViews();
		outer.showingTrackInfo = true;
		// Here the dialog is prepared after the views are updated.
		outer.prepareTrackDialog();
		outer.showDialog(2);
		
	}

}
