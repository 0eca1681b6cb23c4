package com.fendanor.ghostsoundsoffline;

/**
 * Fills the track info fields from info and opens dialog 2 after closing dialog 3.
 */
final class Audio533216TrackInfoListener implements TrackInfoCallback
{

	final Audio533216 this$0;
	final AudioItem val$item;

	Audio533216TrackInfoListener(Audio533216 audio533216, AudioItem audioitem)
	{
		this$0 = audio533216;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;

		if (info != null)
		{
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		else
		{
			// A null info gives empty strings, not nulls, so updateTrackViews always has text to
			// show.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackViews();
		this$0.showingTrackInfo = true;
		this$0.stopActionProgress();
		this$0.showDialog(2);
	}
}
