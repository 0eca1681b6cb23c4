/*
 * Callback for the tags read from one AudioItem: it removes dialog 3, resets the track fields,
 * takes title and description from the item and the rest from the info, refreshes the views and
 * opens dialog 2.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533216TrackInfoListener implements TrackInfoCallback
{

	final Audio533216 activity;
	final AudioItem item;

	Audio533216TrackInfoListener(Audio533216 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;

		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			// A null info gives empty strings, not nulls, so updateTrackViews always has text to
			// show.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackViews();
		activity.showingTrackInfo = true;
		// stopActionProgress runs after the views and the flag are set, just before dialog 2
		// opens.
		activity.stopActionProgress();
		activity.showDialog(2);
	}
}
