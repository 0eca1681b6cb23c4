package com.fendanor.ghostsoundsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serial worker for LOAD, EXPAND and SAVE requests; each step's status is kept in shared
 * preferences so other components can poll it through readStatus.
 */
public class Audio533205_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist outlives a single service instance and is shared with callers through
   * the static getter and setter.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager = null;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled = false;
  private volatile Playlist.PlaylistLoader storage;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * True while a manager lives in this process; a busy status stored without one was left by a
   * process that died mid-request.
   */
  private static volatile boolean running = false;
  
  public Audio533205_PlaylistManager()
  {
    super("Audio533205_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
     Intent i = new Intent("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.action.LOAD", null, paramContext, Audio533205_PlaylistManager.class);
     i.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", paramString);
     // A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
     // accepted.
     i.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return i;
  }
  
  /**
   * Returns null when loading is cancelled or fails, when the file is missing, or when the
   * playlist is stale; each case except cancel or failure writes a matching status.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.storage = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.storage;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l = System.currentTimeMillis();
        this.storage.load(this, paramString);
        if ((!this.storage.isCancelled()) && (!this.storage.isFailed()))
        {
          // Age example: a file saved 1000 ms ago with a max age of 500 gives 1000 > 500, so it is
          // STALE; a timestamp ahead of the clock gives a negative age, which is also STALE.
          long l2 = l - this.storage.timestamp;
          // a positive max age rejects playlists saved too long ago or in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            writeStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.storage.createPlaylist(this);
          writeStatus(PlaylistStatus.FRESH);
          // The service is notified before FRESH is returned, while currentPlaylist is still
          // unset; onHandleIntent assigns it afterwards.
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        // A cancelled or failed load returns null without writing a status, so LOADING stays
        // stored.
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      writeStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    // The preference file name and key must match writeStatus exactly, or readers see UNKNOWN.
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // valueOf throws if the stored string is not a PlaylistStatus name.
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    if (!running && (localPlaylistStatus == PlaylistStatus.LOADING || localPlaylistStatus == PlaylistStatus.EXPANDING || localPlaylistStatus == PlaylistStatus.SAVING)) {
      localPlaylistStatus = PlaylistStatus.UNKNOWN;
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
    // broadcast.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      writeStatus(PlaylistStatus.SAVING);
      this.storage = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.storage == null) {
        return;
      }
      try
      {
        this.storage.save(this, paramString);
        writeStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Also reached after an IOException in save, because the catch falls through to here.
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  private void writeStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        // commit writes synchronously, so a status is persisted before the next step is broadcast.
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // The broadcast carries the last status written, which tells receivers which step failed.
    localIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    running = true;
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is not cancelled when the service is destroyed, so a playlist that is
    // partly written is not abandoned.
    if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isLoading()) || (this.storage.isSaving()))) {
      this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    running = false;
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str2 = paramIntent.getAction();
    if ((getActionPrefix() + "action.LOAD").equals(str2))
    {
      writeStatus(PlaylistStatus.LOADING);
      String str1 = paramIntent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME");
      // The 24-hour default applies only when the extra is absent; createLoadIntent always sends
      // 0.
      long l = paramIntent.getLongExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
      if ((str1 == null) || ("".equals(str1)))
      {
        writeStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str1, null);
        return;
      }
      Playlist localPlaylist2 = loadPlaylist(str1, l);
      // Any cancel flag wins over the load result, so a playlist loaded after a cancel is
      // discarded and reported as CANCELLED_LOADING.
      if ((!this.cancelled) && ((this.storage == null) || (!this.storage.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
      {
        if (localPlaylist2 != null)
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          // The static playlist is replaced only after a successful, uncancelled load.
          currentPlaylist = localPlaylist2;
          localIntent2.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", str1);
          localIntent2.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
          this.broadcastManager.sendBroadcast(localIntent2);
          return;
        }
        Intent localIntent1 = new Intent();
        localIntent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        localIntent1.addCategory("android.intent.category.DEFAULT");
        // Receivers can tell NOT_FOUND, STALE or ERROR_LOADING apart from this status extra.
        localIntent1.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS", this.status.name());
        localIntent1.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", str1);
        this.broadcastManager.sendBroadcast(localIntent1);
        return;
      }
      writeStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(str1, null);
      return;
    }
    if ((getActionPrefix() + "action.EXPAND").equals(str2))
    {
      writeStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 == null)
      {
        writeStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str3 = localPlaylist1.id;
      // Resource ids default to 0 when absent; getStringArray then throws
      // Resources.NotFoundException.
      int i = paramIntent.getIntExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str4 = paramIntent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME");
      int n = 0;
      // A null filename passes this check, so saving can be requested with no name; savePlaylist
      // then reports ERROR_SAVING.
      if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        n = 1;
      }
      Playlist localPlaylist3 = null;
      if (this.cancelled)
      {
        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist1.id);
      }
      else if (localPlaylist1 != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
          if (this.expander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            this.expander.description = localPlaylist1.description;
            this.expander.author = localPlaylist1.author;
            this.expander.category = localPlaylist1.category;
            this.expander.comment = localPlaylist1.comment;
            localPlaylist3 = this.expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str3);
        return;
      }
      if (localPlaylist3 != null)
      {
        writeStatus(PlaylistStatus.EXPANDED);
        localPlaylist3.ownerClassName = localPlaylist1.ownerClassName;
        // The service is notified with the playlist from before expansion, while the broadcast and
        // currentPlaylist use the built one.
        AudioService.onPlaylistExpanded(localPlaylist1);
        if (localPlaylist3 != null)
        {
          Intent localIntent3 = new Intent();
          localIntent3.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist3;
          localIntent3.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
          this.broadcastManager.sendBroadcast(localIntent3);
        }
        // The save runs after the EXPANDED broadcast, so receivers see expansion finish before the
        // save status.
        if (n != 0) {
          savePlaylist(localPlaylist3, str4);
        }
      }
      else
      {
        writeStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str3);
      }
      return;
    }
    if ((getActionPrefix() + "action.SAVE").equals(str2))
    {
      writeStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancel requests are handled in onStartCommand
    (getActionPrefix() + "action.CANCEL").equals(str2);
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here on the main thread, because onHandleIntent would only reach it after
    // the queued work ahead of it had finished.
    if ((paramIntent != null) && ((getActionPrefix() + "action.CANCEL").equals(paramIntent.getAction())))
    {
      // The flag makes queued requests stop and marks in-flight loading and expansion as
      // cancelled; stopSelf then ends the service once its queue is empty.
      this.cancelled = true;
      if (this.storage != null) {
        this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
