/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * records each step's status in private shared preferences, and reports outcomes as local
 * broadcasts whose actions all start with the getActionPrefix string. A load reads a file through
 * Playlist.PlaylistLoader, can reject it by age, and makes it the static current playlist. An
 * expand rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander and can chain into a save, while a save writes the current playlist to
 * a named file. Cancel requests are caught in onStartCommand on the main thread, which sets
 * volatile flags and cancels whichever loader or expander the worker holds. Other components poll
 * progress through the static readStatus helpers.
 */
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

public class Audio533205_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every manager instance and by static callers; only onHandleIntent and
   * setCurrentPlaylist replace it, and EXPAND and SAVE both read it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager = null;
  /**
   * The expander, loader, flag and status below are volatile because onStartCommand and onDestroy
   * touch them on the main thread while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once set by a cancel request it stays true for the rest of this instance, so every later
   * request on it reports a cancel.
   */
  private volatile boolean cancelled = false;
  private volatile Playlist.PlaylistLoader storage;
  /**
   * In-memory copy of the last status written; broadcastError and the not-loaded broadcast read
   * it, so writeStatus must run before them.
   */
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
  
  static Intent createLoadIntent(Context context, String filename)
  {
     Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.action.LOAD", null, context, Audio533205_PlaylistManager.class);
     intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", filename);
     // A max age of 0 turns the age check in loadPlaylist off, so a playlist built from this
     // intent is never reported STALE.
     intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on stale, missing, unreadable, failed or cancelled loads; only the stale, missing
   * and IO-error paths write a status here, so a failed or cancelled load leaves the LOADING
   * status the caller wrote.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Stored in the field before loading so that a cancel arriving on the main thread can mark
    // this same loader cancelled.
    this.storage = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.storage;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is read before loading so that a slow read does not add to the measured age.
        long nowMillis = System.currentTimeMillis();
        this.storage.load(this, filename);
        if ((!this.storage.isCancelled()) && (!this.storage.isFailed()))
        {
          // Example: with the default max age of 86,400,000 ms and a save 90,000,000 ms before
          // now, the age exceeds the limit and the result is STALE; a timestamp after now gives a
          // negative age and is also stale.
          long ageMillis = nowMillis - this.storage.timestamp;
          // a positive max age rejects playlists saved too long ago or in the future
          if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
          {
            writeStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.storage.createPlaylist(this);
          writeStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist here, before onHandleIntent sets it as current
          // and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // Reached when the loader reports cancelled or failed; null is returned with no status
        // written.
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      writeStatus(errorStatus);
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // Uses the same preferences file and STATUS key that writeStatus commits to; valueOf needs the
    // stored string to be an enum constant name, which writeStatus guarantees by storing name().
    SharedPreferences preferences = context.getSharedPreferences("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    // A LOADING, EXPANDING or SAVING value with no live manager was left by a process that stopped
    // mid-request, so it is read as UNKNOWN instead of a busy state no worker will ever finish.
    if (!running && (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING || playlistStatus == PlaylistStatus.SAVING)) {
      playlistStatus = PlaylistStatus.UNKNOWN;
    }
    return playlistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, a null filename or an empty filename skips saving and falls through to the
    // ERROR_SAVING report below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      writeStatus(PlaylistStatus.SAVING);
      // Kept in the field so onDestroy can see it, though onDestroy leaves it untouched while the
      // status is SAVING.
      this.storage = new Playlist.PlaylistLoader(playlist);
      if (this.storage == null) {
        return;
      }
      try
      {
        this.storage.save(this, filename);
        writeStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", filename);
        // The success path returns here, so the error report below runs only for rejected input or
        // an IOException.
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void writeStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // The status is committed synchronously so that a readStatus call from another component right
    // afterwards sees the new value.
    SharedPreferences preferences = getSharedPreferences("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra is whatever writeStatus stored last, so callers set the error status first.
    errorIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      errorIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(errorIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These three helpers read only the persisted status, so they work without a manager instance
   * and report false once readStatus maps a leftover busy state to UNKNOWN.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = readStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = readStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Marks a live manager so that readStatus trusts busy statuses written by this process.
    running = true;
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Marks a loading loader cancelled on shutdown but leaves it alone while a save is recorded as
    // in progress.
    if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isLoading()) || (this.storage.isSaving()))) {
      this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    // Cleared before super.onDestroy, so from here on readStatus treats any stored busy status as
    // UNKNOWN.
    running = false;
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ((getActionPrefix() + "action.LOAD").equals(action))
    {
      writeStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME");
      // When the extra is absent the max age defaults to 24 hours; a caller can pass 0 to skip the
      // check.
      long maxAgeMillis = intent.getLongExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
      if ((filename == null) || ("".equals(filename)))
      {
        writeStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
      // A cancel flag on the service, loader or expander turns any result, even a loaded playlist,
      // into CANCELLED_LOADING.
      if ((!this.cancelled) && ((this.storage == null) || (!this.storage.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
      {
        if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND,
        // ERROR_LOADING, or LOADING when the loader reported failure.
        notLoadedIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      writeStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
      return;
    }
    if ((getActionPrefix() + "action.EXPAND").equals(action))
    {
      writeStatus(PlaylistStatus.EXPANDING);
      // Expansion works on whatever playlist is current, normally one made current by an earlier
      // LOAD on this queue.
      Playlist originalPlaylist = currentPlaylist;
      if (originalPlaylist == null)
      {
        writeStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = originalPlaylist.id;
      // All four IDs must be supplied; the default 0 is not a resource ID, so getStringArray
      // cannot resolve it.
      int filesResId = intent.getIntExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String saveFilename = intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME");
      int saveAfterExpanding = 0;
      // A missing filename is not the empty string, so the save flag can be set with a null name,
      // and savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(saveFilename)) && (intent.getBooleanExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = 1;
      }
      Playlist expandedPlaylist = null;
      // A cancel that arrived before this request started skips expansion, though the steps below
      // still run and report once more.
      if (this.cancelled)
      {
        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylist.id);
      }
      else if (originalPlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.description = originalPlaylist.description;
            this.expander.author = originalPlaylist.author;
            this.expander.category = originalPlaylist.category;
            this.expander.comment = originalPlaylist.comment;
            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel raised during expand wins over any playlist it produced.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        writeStatus(PlaylistStatus.EXPANDED);
        // The expanded copy keeps the original owner class name.
        expandedPlaylist.ownerClassName = originalPlaylist.ownerClassName;
        // AudioService receives the original playlist, not the expanded one.
        AudioService.onPlaylistExpanded(originalPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the current one before the broadcast, so a chained save
          // or a later SAVE writes the expanded version.
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding != 0) {
          savePlaylist(expandedPlaylist, saveFilename);
        }
      }
      else
      {
        writeStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ((getActionPrefix() + "action.SAVE").equals(action))
    {
      // savePlaylist writes SAVING again or replaces it with ERROR_SAVING when there is no current
      // playlist or no filename.
      writeStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancel requests are handled in onStartCommand
    (getActionPrefix() + "action.CANCEL").equals(action);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as the intent arrives, so a cancel reaches the running
    // request instead of waiting behind it in the queue.
    if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.storage != null) {
        this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stopping the service leads to onDestroy, which clears the running flag and cancels what is
      // still active.
      stopSelf();
    }
    // The cancel intent is still passed on and queued, and onHandleIntent does nothing with it
    // when it comes up.
    return super.onStartCommand(intent, flags, startId);
  }
}
