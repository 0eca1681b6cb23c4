/*
 * Callback for the tags read from one AudioItem: it removes dialog 3, hides the refresh progress,
 * writes the item's title and description and the info's artist, album and year, refreshes the
 * list and views, then opens dialog 2.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533217TrackInfoListener
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.hideRefreshProgress();
        audio.trackInfoTitle = item.title;
        // A null info gives empty strings for artist, album and year.
        if(info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.updateTrackViews();
        audio.showDialog(2);
    }

    final Audio533217 audio;
    final AudioItem item;

    Audio533217TrackInfoListener(Audio533217 activity, AudioItem audioItem)
    {
        super();
        audio = activity;
        item = audioItem;
    }
}
