/*
 * Receives the outcome of a stream metadata lookup for one AudioItem: metadata is handed with the
 * item to showTrackInfo, and two error codes store the uri in lastBadHtml.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533217TaskListener implements ResultListenerHolder.ResultListener
{

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // NOT_A_STATUS_PAGE and UNPARSEABLE keep the uri for later use. -4 and every other code
        // are ignored.
        switch (code)
        {
        case -4:
        default:
            return;

        // Both codes fall through to the same assignment, then break.
        case LiveStreamInfoTask.UNPARSEABLE:
        case LiveStreamInfoTask.NOT_A_STATUS_PAGE:
            audio.lastBadHtml = uri;
            break;
        }
    }

    final Audio533217 audio;
    final AudioItem item;

    Audio533217TaskListener(Audio533217 activity, AudioItem audioItem)
    {
        super();
        audio = activity;
        item = audioItem;
    }
}
