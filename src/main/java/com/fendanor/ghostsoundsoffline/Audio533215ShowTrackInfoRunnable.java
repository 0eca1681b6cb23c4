/*
 * Shows the track info dialog for an AudioItem without tag data, writing the item's title and
 * description and setting artist, album, year and shoutcast to empty strings.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533215ShowTrackInfoRunnable implements Runnable {

    final Audio533215 activity;
    final AudioItem item;

    Audio533215ShowTrackInfoRunnable(Audio533215 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio533215.DIALOG_GETTING_TRACK_INFO);
        activity.resetTrackInfo();
        activity.updateTrackViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Here prepareTrackDialog runs after the fields are set, and showingTrackInfo is raised
        // just before the dialog is shown.
        activity.prepareTrackDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio533215.DIALOG_TRACK_INFO);
    }
}
