/*
 * Opens dialog 2 for an AudioItem using only the item's title and description, after removing
 * dialog 3, resetting the track fields and stopping the action progress.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533216ShowTrackInfoRunnable implements Runnable
{

    final Audio533216 activity;
    final AudioItem item;

    Audio533216ShowTrackInfoRunnable(Audio533216 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {

        activity.removeDialog(3);
        activity.resetTrackInfo();
        // stopActionProgress runs before the fields are written; updateTrackViews follows after
        // them.
        activity.stopActionProgress();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
