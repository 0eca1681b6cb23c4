package com.fendanor.ghostsoundsoffline;

final class Audio533219TrackInfoListener implements TrackInfoCallback
{
    final Audio533219 this$0;
    final AudioItem val$item;

    Audio533219TrackInfoListener(Audio533219 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        // The progress dialog is removed before the info dialog is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Without track info, artist, album and year are emptied so values from an earlier track
        // are not shown.
        if (paramTrackInfo != null)
        {
            this.this$0.trackInfoArtist = paramTrackInfo.artist;
            this.this$0.trackInfoAlbum = paramTrackInfo.album;
            this.this$0.trackInfoYear = paramTrackInfo.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackViews();
        // The flag is set before showDialog so the dialog is built for track info.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackDialog();
        this.this$0.showDialog(2);
    }
}
