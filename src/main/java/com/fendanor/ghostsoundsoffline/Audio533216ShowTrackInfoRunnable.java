package com.fendanor.ghostsoundsoffline;

/**
 * Fallback that opens the info dialog with only the item's title and description, leaving the
 * other fields empty.
 */
final class Audio533216ShowTrackInfoRunnable implements Runnable
{

    final Audio533216 this$0;
    final AudioItem val$item;

    Audio533216ShowTrackInfoRunnable(Audio533216 audio533216, AudioItem audioitem)
    {
        this$0 = audio533216;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {

        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.stopActionProgress();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
