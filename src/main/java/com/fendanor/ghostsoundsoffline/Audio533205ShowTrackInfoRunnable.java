/*
 * Shows the track dialog for an AudioItem using only its own title and description: the progress
 * dialog goes, the track state is reset and prepared, then the fields are filled and
 * METADATA_DIALOG opens.
 */
package com.fendanor.ghostsoundsoffline;

final class Audio533205ShowTrackInfoRunnable
  implements Runnable
{
  final Audio533205 activity;
  final AudioItem item;
  
  Audio533205ShowTrackInfoRunnable(Audio533205 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio533205.PROGRESS_DIALOG);
    this.activity.resetTrackInfo();
    this.activity.prepareTrackDialog();
    this.activity.trackTitle = this.item.title;
    // Artist, album, year and shoutcast become empty strings, so nothing from an earlier track
    // stays.
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.updateTrackViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio533205.METADATA_DIALOG);
  }
}
