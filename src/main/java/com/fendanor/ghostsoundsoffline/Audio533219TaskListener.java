/*
 * Result listener for one AudioItem's stream lookup: metadata goes with the item to showTrackInfo,
 * and only two error codes leave a trace in the activity.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533219TaskListener implements ResultListenerHolder.ResultListener
{
    final Audio533219 activity;
    final AudioItem item;

    Audio533219TaskListener(Audio533219 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        // The item fixed at construction is passed along, so each listener is tied to one item.
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only UNPARSEABLE and NOT_A_STATUS_PAGE keep the uri in lastBadHtml; other error codes
        // are ignored.
        if ((code == LiveStreamInfoTask.UNPARSEABLE) || (code == LiveStreamInfoTask.NOT_A_STATUS_PAGE))
            this.activity.lastBadHtml = uri;
    }
}
