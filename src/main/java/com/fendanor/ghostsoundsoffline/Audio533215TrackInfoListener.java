package com.fendanor.ghostsoundsoffline;

final class Audio533215TrackInfoListener implements TrackInfoCallback {

    final Audio533215 activity;
    final AudioItem item;

    Audio533215TrackInfoListener(Audio533215 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // dialog 3: progress, dialog 2: track info
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackDialog();
        activity.showingTrackInfo = true;
        activity.updateTrackViews();
        activity.showDialog(2);
    }
}
