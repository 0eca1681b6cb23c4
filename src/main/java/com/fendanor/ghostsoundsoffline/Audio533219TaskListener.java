package com.fendanor.ghostsoundsoffline;

final class Audio533219TaskListener implements ResultListenerHolder.ResultListener
{
    final Audio533219 this$0;
    final AudioItem val$item;

    Audio533219TaskListener(Audio533219 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(TrackMetadata paramTrackMetadata)
    {
        // Passes the fetched metadata back to the activity for the item this listener was created
        // for.
        this.this$0.showTrackInfo(this.val$item, paramTrackMetadata);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; other error codes are
        // ignored.
        if ((paramInt == -3) || (paramInt == -1))
            this.this$0.lastBadHtml = paramString;
    }
}
