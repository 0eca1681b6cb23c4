package com.fendanor.ghostsoundsoffline;

/**
 * Fallback that shows only the item's title and description, with the other fields blank.
 */
final class Audio567357ShowTrackInfoRunnable implements Runnable {
    final Audio567357 activity;

    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Same field updates as the track info callback with info absent, but prepareTrackDialog
        // runs before the fields are set, not after showingTrackInfo.
        activity.prepareTrackDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackViews();
        activity.showingTrackInfo = true;
        // Dialog 2 opens only after dialog 3 has been removed and the fields are set.
        activity.showDialog(2);
    }

    Audio567357ShowTrackInfoRunnable(Audio567357 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
}
