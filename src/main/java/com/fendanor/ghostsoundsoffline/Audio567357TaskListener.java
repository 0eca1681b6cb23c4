package com.fendanor.ghostsoundsoffline;

final class Audio567357TaskListener implements ResultListenerHolder.ResultListener {

    final Audio567357 this$0;
    final AudioItem val$item;

    Audio567357TaskListener(Audio567357 audio567357, AudioItem audioitem) {
        this$0 = audio567357;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata itemresult) {
        this$0.showTrackInfo(val$item, itemresult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // only these two error codes are remembered
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        // Overwrites any earlier value, so only the most recent matching URL is kept.
        this$0.lastBadUrl = url;
    }
}
