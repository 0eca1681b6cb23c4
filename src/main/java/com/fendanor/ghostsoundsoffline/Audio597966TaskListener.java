package com.fendanor.ghostsoundsoffline;

/**
 * Receives a LiveStreamInfoTask outcome for one item; a result is shown as that item's track info.
 */
final class Audio597966TaskListener implements ResultListenerHolder.ResultListener {
    final Audio597966 owner;
    final AudioItem item;

    Audio597966TaskListener(Audio597966 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        // The metadata is passed on unchanged, together with the item this listener was made for.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int reason) {
        // Only the error strings for reasons UNPARSEABLE and NOT_A_STATUS_PAGE are kept in
        // lastBadHtml; other errors are dropped.
        if (reason == LiveStreamInfoTask.UNPARSEABLE || reason == LiveStreamInfoTask.NOT_A_STATUS_PAGE) {
            this.owner.lastBadHtml = error;
        }
    }
}
