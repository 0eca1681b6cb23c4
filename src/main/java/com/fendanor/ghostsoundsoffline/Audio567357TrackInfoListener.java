/*
 * Callback for the tags read from one AudioItem: it removes dialog 3, resets the track fields,
 * writes the item's title and description and the info's artist, album and year, sets shoutcast
 * empty, updates the views and opens dialog 2.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio567357TrackInfoListener implements TrackInfoCallback {
    final Audio567357 activity;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackTitle = item.title;
        // A null info clears artist, album and year to empty strings, so no earlier track's
        // values are left behind.
        if(info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackViews();
        activity.showingTrackInfo = true;
        // prepareTrackDialog runs after the fields, the views and the showingTrackInfo flag are
        // set, just before the dialog is shown.
        activity.prepareTrackDialog();
        activity.showDialog(2);
    }

    Audio567357TrackInfoListener(Audio567357 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
}
