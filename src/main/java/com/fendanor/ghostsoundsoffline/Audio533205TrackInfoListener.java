package com.fendanor.ghostsoundsoffline;

/**
 * Callback for one item's tag lookup. info may be null, and then only the item's title and
 * description are filled.
 */
final class Audio533205TrackInfoListener
  implements TrackInfoCallback
{
  final Audio533205 activity;
  final AudioItem item;
  
  Audio533205TrackInfoListener(Audio533205 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The progress dialog is removed first, then stale track fields are cleared before the new
    // values are filled in.
    this.activity.removeDialog(Audio533205.PROGRESS_DIALOG);
    this.activity.resetTrackInfo();
    // Title and description always come from the item, never from the tags.
    this.activity.trackTitle = this.item.title;
    // With no track info, artist, album and year become empty strings rather than null, so the
    // views never receive null here.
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
    // Shoutcast is blanked on every call, whatever info holds.
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.updateTrackViews();
    this.activity.showingTrackInfo = true;
    // The dialog is prepared only after the fields and views are set, then it is shown.
    this.activity.prepareTrackDialog();
    this.activity.showDialog(Audio533205.METADATA_DIALOG);
  }
}
