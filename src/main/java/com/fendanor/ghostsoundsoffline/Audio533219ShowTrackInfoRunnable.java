/*
 * Opens dialog 2 for an AudioItem that has no tag data: the track state is reset and prepared,
 * title and description come from the item and the other fields are set empty.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533219ShowTrackInfoRunnable implements Runnable
{
    final Audio533219 activity;
    final AudioItem item;

    Audio533219ShowTrackInfoRunnable(Audio533219 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // prepareTrackDialog runs before the fields are set, and updateTrackViews after them.
        this.activity.prepareTrackDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
