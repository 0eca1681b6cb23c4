package com.fendanor.ghostsoundsoffline;

final class Audio567357ShowTrackInfoRunnable implements Runnable {
    final Audio567357 this$0;

    final AudioItem val$item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // Same field updates as the track info callback with trackinfo absent, but prepareTrackDialog
        // runs before the fields are set, not after showingTrackInfo.
        this$0.prepareTrackDialog();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.updateTrackViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio567357ShowTrackInfoRunnable(Audio567357 audio567357, AudioItem audioitem) {
        this$0 = audio567357;
        val$item = audioitem;
    }
}
