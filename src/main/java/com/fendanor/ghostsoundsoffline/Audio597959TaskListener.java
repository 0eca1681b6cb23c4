/*
 * Receives the outcome of a stream metadata lookup for one AudioItem: metadata is forwarded with
 * the item to showTrackInfo, and errors may set lastBadHtml.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio597959TaskListener implements ResultListenerHolder.ResultListener
{
    final Audio597959 activity;
    final AudioItem item;

    Audio597959TaskListener(Audio597959 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Only UNPARSEABLE and NOT_A_STATUS_PAGE record the uri; every other code is ignored.
     */
    @Override
    public final void onError(String uri, int code)
    {
        switch (code)
        {
        default:
            return;
        // These two cases have no statements and fall out of the switch to the assignment below;
        // default returns first.
        case LiveStreamInfoTask.UNPARSEABLE:
        case LiveStreamInfoTask.NOT_A_STATUS_PAGE:
        }
        activity.lastBadHtml = uri;
    }
}
