/*
 * Fills the activity's trackInfo fields for one AudioItem from the tags read and opens dialog 2:
 * dialog 3 is removed and the fields reset first, then they are set, the views updated and the
 * dialog prepared.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533219TrackInfoListener implements TrackInfoCallback
{
    final Audio533219 activity;
    final AudioItem item;

    Audio533219TrackInfoListener(Audio533219 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Without info, artist, album and year become empty strings.
        if (info != null)
        {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackViews();
        this.activity.showingTrackInfo = true;
        // prepareTrackDialog runs only after the fields, the views and showingTrackInfo are set.
        this.activity.prepareTrackDialog();
        this.activity.showDialog(2);
    }
}
