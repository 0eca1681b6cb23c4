/*
 * Callback for the tags read from one AudioItem: it removes dialog 3, resets the track fields,
 * takes title and description from the item and artist, album and year from the TrackInfo, then
 * updates the views and shows dialog 2.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533212TrackInfoListener
  implements TrackInfoCallback
{
  final Audio533212 activity;
  final AudioItem item;
  
  Audio533212TrackInfoListener(Audio533212 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackTitle = this.item.title;
    // A null info leaves artist, album and year as empty strings.
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackYear = info.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.updateTrackViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackDialog();
    this.activity.showDialog(2);
  }
}
