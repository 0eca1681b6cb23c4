package com.fendanor.ghostsoundsoffline;

final class Audio533205ShowTrackInfoRunnable
  implements Runnable
{
  final Audio533205 activity;
  final AudioItem item;
  
  Audio533205ShowTrackInfoRunnable(Audio533205 paramAudio533205, AudioItem paramAudioItem)
  {
    this.activity = paramAudio533205;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    // Unlike the callback path, the dialog is prepared before the fields are filled; title and
    // description come from the item and everything else is blank.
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
