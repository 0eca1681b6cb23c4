package com.fendanor.ghostsoundsoffline;

final class Audio567357TrackInfoListener implements TrackInfoCallback {
    final Audio567357 this$0;

    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackTitle = val$item.title;
        // A null trackinfo clears artist, album and year to empty strings, so no earlier track's
        // values are left behind.
        if(trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Always cleared, since this path does not set the shoutcast field.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.updateTrackViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackDialog();
        this$0.showDialog(2);
    }

    Audio567357TrackInfoListener(Audio567357 audio567357, AudioItem audioitem) {
        this$0 = audio567357;
        val$item = audioitem;
    }
}
