package com.fendanor.ghostsoundsoffline;

final class Audio533219ShowTrackInfoRunnable implements Runnable
{
    final Audio533219 this$0;
    final AudioItem val$item;

    Audio533219ShowTrackInfoRunnable(Audio533219 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
