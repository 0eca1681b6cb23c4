package com.fendanor.ghostsoundsoffline;

final class Audio533205TrackInfoListener
  implements TrackInfoCallback
{
  final Audio533205 activity;
  final AudioItem item;
  
  Audio533205TrackInfoListener(Audio533205 paramAudio533205, AudioItem paramAudioItem)
  {
    this.activity = paramAudio533205;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed first, then stale track fields are cleared before the new values are
    // filled in.
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackTitle = this.item.title;
    // With no track info, artist, album and year become empty strings rather than null, so the
    // views never receive null here.
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      this.activity.trackYear = paramTrackInfo.year;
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
    // The dialog is prepared only after the fields and views are set, then dialog 2 is shown.
    this.activity.prepareTrackDialog();
    this.activity.showDialog(2);
  }
}
