/*
 * Turns a track-info lookup result into dialog 2 on the activity. It closes dialog 3, resets the
 * activity's track fields, fills them from the item and the result, refreshes the views, sets
 * showingTrackInfo, and then prepares and shows dialog 2.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio597959TrackInfoListener implements TrackInfoCallback
{
    final Audio597959 activity;
    final AudioItem item;

    Audio597959TrackInfoListener(Audio597959 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result makes artist, album and year empty strings, not null. Title and
        // description always come from the item, and the shoutcast field is always "".
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else
        {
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
