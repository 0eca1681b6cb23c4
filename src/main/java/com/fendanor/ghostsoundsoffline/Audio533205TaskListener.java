package com.fendanor.ghostsoundsoffline;

/**
 * Listener for one lookup. It keeps the activity and the item, so the result is shown for the item
 * that was requested.
 */
final class Audio533205TaskListener
  implements ResultListenerHolder.ResultListener
{
  final Audio533205 activity;
  final AudioItem item;
  
  Audio533205TaskListener(Audio533205 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    // Passes the result straight to the activity together with the item captured at construction.
    this.activity.prepareTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only UNPARSEABLE and NOT_A_STATUS_PAGE record the uri as lastBadHtml; any other code is
    // dropped without changing state.
    if ((code != LiveStreamInfoTask.UNPARSEABLE) && (code != LiveStreamInfoTask.NOT_A_STATUS_PAGE)) {
      return;
    }
    // Each match overwrites the earlier value, so only the latest uri is kept.
    this.activity.lastBadHtml = uri;
  }
}
