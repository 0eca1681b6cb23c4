/*
 * Takes the result of a track-info lookup for one item and shows it in dialog 2. It closes dialog
 * 3, resets the owner's track fields, writes title and description from the item and artist, album
 * and year from the result, refreshes the views, sets showingTrackInfo, and only then prepares and
 * shows the dialog.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio597966TrackInfoListener implements TrackInfoCallback {
    final Audio597966 owner;
    final AudioItem item;

    Audio597966TrackInfoListener(Audio597966 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // When trackInfo is null, artist, album and year become "" rather than null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackDialog();
        this.owner.showDialog(2);
    }
}
