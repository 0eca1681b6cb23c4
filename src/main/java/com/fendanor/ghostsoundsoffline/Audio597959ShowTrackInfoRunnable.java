/*
 * Opens dialog 2 for an AudioItem with no tag data, taking title and description from the item and
 * setting artist, album, year and shoutcast to empty strings.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio597959ShowTrackInfoRunnable
    implements Runnable
{
    final Audio597959 activity;
    final AudioItem item;

    Audio597959ShowTrackInfoRunnable(Audio597959 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // The dialog is prepared right after the reset, before any field is written.
        activity.prepareTrackDialog();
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
