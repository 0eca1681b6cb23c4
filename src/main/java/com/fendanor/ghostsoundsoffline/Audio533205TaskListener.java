package com.fendanor.ghostsoundsoffline;

final class Audio533205TaskListener
  implements ResultListenerHolder.ResultListener
{
  final Audio533205 activity;
  final AudioItem item;
  
  Audio533205TaskListener(Audio533205 paramAudio533205, AudioItem paramAudioItem)
  {
    this.activity = paramAudio533205;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackMetadata paramItemResult)
  {
    // Passes the result straight to the activity together with the item captured at construction.
    this.activity.prepareTrackInfo(this.item, paramItemResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the returned text as lastBadHtml; any other code is
    // dropped without changing state.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    this.activity.lastBadHtml = paramString;
  }
}
