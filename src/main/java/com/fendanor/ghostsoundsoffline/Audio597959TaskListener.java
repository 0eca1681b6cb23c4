package com.fendanor.ghostsoundsoffline;

final class Audio597959TaskListener implements ResultListenerHolder.ResultListener
{
    final Audio597959 activity;
    final AudioItem item;

    Audio597959TaskListener(Audio597959 paramAudio597959, AudioItem paramAudioItem)
    {
        activity = paramAudio597959;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackMetadata paramItemResult)
    {
        activity.showTrackInfo(item, paramItemResult);
    }

    /**
     * Only codes -3 and -1 record the text; every other code is ignored.
     */
    @Override
    public final void onError(String paramString, int paramInt)
    {
        switch (paramInt)
        {
        default:
            return;
        // Both cases fall through to the assignment below the switch.
        case -3:
        case -1:
        }
        activity.lastBadHtml = paramString;
    }
}
