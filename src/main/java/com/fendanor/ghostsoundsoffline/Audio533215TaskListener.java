/*
 * Listener for a stream metadata lookup on one AudioItem: results go to the activity's
 * showTrackInfo along with the item, and errors are filtered by code.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533215TaskListener implements ResultListenerHolder.ResultListener {

    final Audio533215 activity;
    final AudioItem item;

    Audio533215TaskListener(Audio533215 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // The item stored at construction is passed with the metadata.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only UNPARSEABLE and NOT_A_STATUS_PAGE keep the uri; other failures are ignored.
        if (code == LiveStreamInfoTask.UNPARSEABLE || code == LiveStreamInfoTask.NOT_A_STATUS_PAGE)
            activity.lastBadHtml = uri;
    }
}
