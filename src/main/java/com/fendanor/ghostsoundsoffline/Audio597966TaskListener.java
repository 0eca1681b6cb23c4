package com.fendanor.ghostsoundsoffline;

final class Audio597966TaskListener implements ResultListenerHolder.ResultListener {
    final Audio597966 owner;
    final AudioItem item;

    Audio597966TaskListener(Audio597966 audio597966, AudioItem item) {
        this.owner = audio597966;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int reason) {
        // Only the error strings for reasons -3 and -1 are kept in lastBadHtml; other errors are
        // dropped.
        if (reason == -3 || reason == -1) {
            this.owner.lastBadHtml = error;
        }
    }
}
