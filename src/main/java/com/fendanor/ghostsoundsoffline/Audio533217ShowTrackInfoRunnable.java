/*
 * Shows dialog 2 for an AudioItem with only its title and description known; the other track
 * fields are set to empty strings.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533217ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.hideRefreshProgress();
        audio.updateTrackViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // refreshList runs after every field is written and before showingTrackInfo is set.
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio533217 audio;
    final AudioItem item;

    Audio533217ShowTrackInfoRunnable(Audio533217 activity, AudioItem audioItem)
    {
        super();
        audio = activity;
        item = audioItem;
    }
}
