/*
 * Result listener for a stream lookup on one AudioItem: a result goes with the item to
 * showTrackInfo, while an error can only record the uri.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533212TaskListener
  implements ResultListenerHolder.ResultListener
{
  final Audio533212 activity;
  final AudioItem item;
  
  Audio533212TaskListener(Audio533212 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    // The item stored at construction goes with the metadata, so each listener is tied to one
    // item.
    this.activity.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only UNPARSEABLE and NOT_A_STATUS_PAGE store the uri in lastBadHtml; other codes are ignored.
    if ((code != LiveStreamInfoTask.UNPARSEABLE) && (code != LiveStreamInfoTask.NOT_A_STATUS_PAGE)) {
      return;
    }
    this.activity.lastBadHtml = uri;
  }
}
