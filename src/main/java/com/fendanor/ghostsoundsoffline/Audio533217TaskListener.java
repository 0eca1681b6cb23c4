package com.fendanor.ghostsoundsoffline;

final class Audio533217TaskListener implements ResultListenerHolder.ResultListener
{

    @Override
    public final void onResult(TrackMetadata itemresult)
    {
        // Shows the result for the item captured when this listener was created.
        audio.showTrackInfo(item, itemresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -1 and -3 keep the error text for later use. -4 and every other code are ignored.
        switch (i)
        {
        case -4:
        default:
            return;

        case -3:
        case -1:
            audio.lastBadHtml = s;
            break;
        }
    }

    final Audio533217 audio;
    final AudioItem item;

    Audio533217TaskListener(Audio533217 audio533217, AudioItem audioitem)
    {
        super();
        audio = audio533217;
        item = audioitem;
    }
}
