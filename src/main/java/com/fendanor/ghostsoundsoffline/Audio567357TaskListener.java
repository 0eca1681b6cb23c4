/*
 * Listener for a stream lookup on one AudioItem: the metadata is passed with the item to
 * showTrackInfo, and two error codes store the url in lastBadUrl.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio567357TaskListener implements ResultListenerHolder.ResultListener {

    final Audio567357 activity;
    final AudioItem item;

    Audio567357TaskListener(Audio567357 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // The item stored at construction is paired with the result.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // only these two error codes are remembered
        if (errorCode != LiveStreamInfoTask.UNPARSEABLE && errorCode != LiveStreamInfoTask.NOT_A_STATUS_PAGE) {
            return;
        }
        activity.lastBadUrl = url;
    }
}
