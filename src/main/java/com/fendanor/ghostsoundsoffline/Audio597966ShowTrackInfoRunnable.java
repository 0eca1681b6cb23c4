/*
 * Fills the activity's track fields from the item alone and shows dialog 2. It closes dialog 3 and
 * resets the fields first. Artist, album, year and shoutcast are blanked. prepareTrackDialog runs
 * before the fields are written and updateTrackViews after them, and showingTrackInfo is set
 * before the dialog is shown.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio597966ShowTrackInfoRunnable implements Runnable {
    final Audio597966 owner;
    final AudioItem item;

    Audio597966ShowTrackInfoRunnable(Audio597966 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
