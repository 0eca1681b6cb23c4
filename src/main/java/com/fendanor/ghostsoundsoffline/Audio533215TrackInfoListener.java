/*
 * Fills the activity's trackInfo fields from the tags read for one AudioItem and opens
 * DIALOG_TRACK_INFO: the getting-info dialog is removed first, then the fields are reset and set,
 * and the dialog is prepared.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533215TrackInfoListener implements TrackInfoCallback {

    final Audio533215 activity;
    final AudioItem item;

    Audio533215TrackInfoListener(Audio533215 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(Audio533215.DIALOG_GETTING_TRACK_INFO);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // With no info, artist, album and year become empty strings.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackDialog();
        activity.showingTrackInfo = true;
        // The views are refreshed only after every field is set, just before the dialog is shown.
        activity.updateTrackViews();
        activity.showDialog(Audio533215.DIALOG_TRACK_INFO);
    }
}
