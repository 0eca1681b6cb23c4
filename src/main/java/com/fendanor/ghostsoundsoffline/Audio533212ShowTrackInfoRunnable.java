/*
 * Opens dialog 2 for one AudioItem with no tag data: only the item's title and description are
 * filled in, and the other track fields are set to empty strings.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533212ShowTrackInfoRunnable
  implements Runnable
{
  final Audio533212 activity;
  final AudioItem item;
  
  Audio533212ShowTrackInfoRunnable(Audio533212 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed and the track state reset before any field is written.
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.prepareTrackDialog();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.updateTrackViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
