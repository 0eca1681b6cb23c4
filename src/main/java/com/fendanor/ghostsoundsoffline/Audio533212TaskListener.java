package com.fendanor.ghostsoundsoffline;

final class Audio533212TaskListener
  implements ResultListenerHolder.ResultListener
{
  final Audio533212 activity;
  final AudioItem item;
  
  Audio533212TaskListener(Audio533212 paramAudio533212, AudioItem paramAudioItem)
  {
    this.activity = paramAudio533212;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackMetadata paramItemResult)
  {
    // Hands the result and the captured item to the activity to display.
    this.activity.showTrackInfo(this.item, paramItemResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the text in lastBadHtml; other codes are ignored.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    this.activity.lastBadHtml = paramString;
  }
}
