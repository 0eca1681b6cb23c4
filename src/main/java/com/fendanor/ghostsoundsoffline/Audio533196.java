package com.fendanor.ghostsoundsoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio533196 extends AndromoActivity
		implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
	{	

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
			{    	
			String action = intent.getAction();
			//if the service isn't playing our playlist, do nothing
			if (!isPlaylistPlaying())
				{return;}
			if ("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED".equals(action))
				{
				String state = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.STATE");
				int playerType = intent.getIntExtra(
					"com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);
				// Only the list rows are redrawn; the state and player-type extras are read but
				// not used.
				RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null)
					{adapter.notifyDataSetChanged();}
				}
			else if ("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED".equals(action))
				{
				if (seekBar != null)
					{
					//show current position in file
					int seekPosition = intent.getIntExtra(
						"com.fendanor.ghostsoundsoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					// The same formatter is used by seekBarUpdater, so broadcast updates and
					// polling show the position in one format.
					setCurrentTimeText(formatPosition(seekPosition));
					}
				}
			else if ("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{}
			else if ("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED".equals(action))
				{}
			else if ("com.fendanor.ghostsoundsoffline.broadcast.ERROR".equals(action))
				{
				String errorMessage = intent.getStringExtra(
					"com.fendanor.ghostsoundsoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					{setStatusText(errorMessage);}
				}
			}
		}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();    	
			if ("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action))
				{}
			else if ("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR".equals(action))
				{}
			}    	
		}		
	
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
			{			
			// Set only when the service has no playlist or already plays ours, so a load never
			// takes over a service that is playing another list.
			boolean restartPlayback = false;
			String action = intent.getAction();
			if ("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
				{ 
				//the service has no playlist or is using ours, so hand it the loaded one
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null)
							|| audioService.getPlaylist().isSamePlaylist(playlist)))
					{restartPlayback = true;}
				//keep our current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				//reload the playlist
				Playlist loadedPlaylist = Audio533196_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
					{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// This is called before refreshPlaylistAdapter, so the service's current track
					// and position are carried over before the adapter can start pending
					// auto-play.
					updateServicePlaylist(playlist);
					//update the adapter one more time
					refreshPlaylistAdapter();		       
					// Saving hands this playlist to the manager as its current one; only the load
					// path saves here, while the expand path relies on the manager's
					// save-after-expanding extra.
					savePlaylist();
					if (restartPlayback)
						{
						// This repeats the hand-off from updateServicePlaylist, so the service
						// ends up on the same object with player type 1 even when it had no
						// playlist before.
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
						}
					}    				 
				}
			else if ("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
				{expandPlaylist();}
			else if ("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
				{
				//the service has no playlist or is using ours, so hand it the expanded one
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null)
							|| audioService.getPlaylist().isSamePlaylist(playlist)))
					{restartPlayback = true;}
				//keep our current repeat and shuffle modes
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				//reload the playlist
				Playlist loadedPlaylist = Audio533196_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
					{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					//update the adapter one more time
					refreshPlaylistAdapter();
					if (restartPlayback)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
						}
					}
				// The refresh animation is stopped even when no expanded playlist could be read
				// back.
				stopRefreshAnimation();
				}
			else if ("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
				{}
			else if ("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.ERROR"
					.equals(action))
				{
				//we have an error: read what happened
				String playlistStatus = intent.getStringExtra(
					"com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS");
				if (playlistStatus != null)
					{
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// have.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status)
						{
						case ERROR_SAVING:
						case ERROR_LOADING:
							{break;}
						//error expanding playlist
						case ERROR_EXPANDING:
							{
							//stop refresh animation if it's running
							stopRefreshAnimation();
							break;
							}
						default:
							{break;}
						}
					} 
				}
			}
		}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
		}

	
	/**
	 * Background pass that brings the cache service's per-item flags in line with files on disk
	 * and with what the playback service is doing; it returns whether the list must be redrawn.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio533196 activity;

		@Override
		protected final void onCancelled()
			{
			}

		@Override
		protected final Object doInBackground(Object[] params)
			{
			boolean listNeedsUpdate = false;
			final Playlist taskPlaylist = activity.playlist;
			if ((taskPlaylist != null) && (activity.audioCacheService != null))
				{
				// Storage availability is checked once per run; without storage every pinned or
				// downloaded item is treated as missing.
				boolean autoUpdateAndroidMediaStore = NetworkState.isStorageAvailable();
				boolean resumeDownloads = NetworkState.isConnected();
				if (activity.audioService != null)
					{
					// isSamePlaylist is called on the activity playlist, so this would throw if the
					// activity playlist became null after the check above.
					boolean currentPlayerIsOurs = activity.playlist
						.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in for the current
					// one, so no item here counts as current.
					AudioItem currentItem = (currentPlayerIsOurs) ? activity
						.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					// The loop checks cancellation before each item, so onStop can end a long pass
					// early.
					for (int i = 0; (i < count) && !isCancelled(); i++)
						{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
							{
							String uri = item.uri;
							boolean itemIsCurrent = item.isSameAs(currentItem);		        		                    		
							if (activity.audioCacheService.hasEntry(uri))
								{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A pinned item stays pinned only while its cached file can still
								// be found.
								if (cacheItem.pinned)
									{
									boolean okToUpdateAndroidMediaStore =
										(autoUpdateAndroidMediaStore
											&& activity.cachedFileExists(cacheItem.fileName));
									//pinned file is gone
									if (!okToUpdateAndroidMediaStore)
										{
										activity.audioCacheService.setItemPinned(uri, false);
										listNeedsUpdate = true;
										}
									}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
									boolean okToUpdateAndroidMediaStore =
										(autoUpdateAndroidMediaStore
											&& activity.cachedFileExists(cacheItem.fileName));
									if (!okToUpdateAndroidMediaStore)
										{activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);}
									else
										{activity.audioCacheService.setItemPinned(uri, true);}
									listNeedsUpdate = true;
									}
								// cacheItem was fetched before the updates above, so this reads
								// the state as it was at fetch time unless setItemState changes
								// the same object.
								CacheItem.CacheState cacheStatus = cacheItem.state;
								// Queued downloads restart only when the network is up, and never
								// for live streams, which have no end to download.
								if (resumeDownloads && (cacheStatus == CacheItem.CacheState.QUEUED))
									{
									//we have a download queued, so restart it
									//but only if it's not a live stream
									if (item.isDownloadable() && !item.type.isLiveStream())
										{activity.audioCacheService.queueDownload(item.uri);}
									}
								else if ((cacheStatus == CacheItem.CacheState.PLAYING)
										|| (cacheStatus == CacheItem.CacheState.STREAMING))
									{
									//we have playing items that shouldn't be
									//(not ours, or requested different track)
									if (!currentPlayerIsOurs || !itemIsCurrent)
										{
										activity.audioCacheService.setItemState(uri,
											CacheItem.CacheState.STOPPED);
										listNeedsUpdate = true;
										}
									}
								}
							// The current item is marked even if it has no cache entry, so the row
							// shows PLAYING, STREAMING or PAUSED straight from the service.
							if (currentPlayerIsOurs && itemIsCurrent)
								{
								CacheItem.CacheState result = CacheItem.CacheState.NONE;
								//make sure currently playing item is marked as playing
								if (activity.audioService.isPlaying())
									{
									if (activity.audioService.isStreaming())
										{result = CacheItem.CacheState.STREAMING;}
									else
										{result = CacheItem.CacheState.PLAYING;}
									// A stopped service leaves the entry unchanged; only playing
									// and paused states are written here.
									activity.audioCacheService.setItemState(uri, result);
									listNeedsUpdate = true;    		                                
									}
								//current player is paused
								else if (activity.audioService.isPaused())
									{
									result = CacheItem.CacheState.PAUSED;
									activity.audioCacheService.setItemState(uri, result);
									listNeedsUpdate = true;    		                                
									}
								}
							}
						}
					}
				else
					{
					// Without a playback service only the file checks run; play states cannot be
					// checked and are left as they are.
					final int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
						{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
							{
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri))
								{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);					            		
								if (cacheItem.pinned)
									{
									boolean okToUpdateAndroidMediaStore =
										(autoUpdateAndroidMediaStore
											&& activity.cachedFileExists(cacheItem.fileName));
									if (!okToUpdateAndroidMediaStore)
										{activity.audioCacheService.setItemPinned(uri, false);}
								   	else
								   		continue;
									}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
									boolean okToUpdateAndroidMediaStore =
										(autoUpdateAndroidMediaStore
											&& activity.cachedFileExists(cacheItem.fileName));
									if (!okToUpdateAndroidMediaStore)
										{activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);}
									else
										{activity.audioCacheService.setItemPinned(uri, true);}
									}
								else
									{continue;}
								listNeedsUpdate = true;	
								}
							}
						}		                
					}
				}
			else if (activity.playlist != null)
				{
				AudioCacheService cacheService = activity.audioCacheService;
				}
			return new Boolean(listNeedsUpdate);
			}

		@Override
		protected final void onPostExecute(Object result)
			{
			Boolean listNeedsUpdate = (Boolean)result;
			// A cancelled task never touches the list, and a result of false skips the redraw.
			if (!isCancelled() && (listNeedsUpdate == true)
					&& (activity.playlistRecycler != null))
				{
				RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
				if (adapter != null)
					{adapter.notifyDataSetChanged();}
				}
			}
		}

	
	/** request code used to specify that dialog is for showing track info */
	private final static int TRACK_INFO_DIALOG = 2;
	
	/** request code used to specify that dialog is for getting track info */
	private final static int GETTING_TRACK_INFO_DIALOG = 3;
	
	/** identifies WRITE_SETTINGS permission activity */
	final private static int ACTIVITY_WRITE_SETTINGS = 50;
	
	/** context menu groups (also used as permission request codes for the sound types) */
	private final static int MENU_GROUP_RINGTONE = 1;
	private final static int MENU_GROUP_NOTIFICATION = 2;
	private final static int MENU_GROUP_ALARM = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_INFO = 6;
	private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_GROUP_DOWNLOAD = 12;
	private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private final static int MENU_GROUP_PLAY_NOW = 14;
	private final static int MENU_GROUP_PLAY_NOW_CONTEXT = 15;
	private final static int MENU_GROUP_PAUSE_CONTEXT = 16;
	private final static int MENU_GROUP_STOP_CONTEXT = 17;
	private final static int MENU_GROUP_RESTART_CONTEXT = 18;
	private final static int MENU_GROUP_DELETE = 19;
	
	/** one day, used as maximum playlist age */
	private final static long DAY_IN_MILLISECS = 86400000L;
	
	private final static String PLAYLIST_NAME = "Audio533196/playlist_973757_856181_533196";
	
	private final static String PLAYLIST_FILENAME = "Audio533196_playlist.json";
	
	/**
	 * Static, so the value is shared by every instance of this activity in the process.
	 */
	private static boolean showTrackInfoOnStart = true;
	
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/** the playback service */
    private AudioService audioService;
	
    /** receives updates from playback service */
	private AudioServiceReceiver audioServiceReceiver;
	
	/** handles detecting if the cache service is bound */
	private boolean cacheServiceBound;
	
	/** audio cache service handle */
	private AudioCacheService audioCacheService;
	
	/** used to receive news of what's happening with set ringtone process */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/** used to receive news of what's happening with the playlist manager */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/** used to broadcast and receive local broadcasts */
    private LocalBroadcastManager localBroadcastManager;

	/** used to make sure cache matches playlist */
	private PlaylistCacheSyncTask cacheSyncTask;
	
	/** view that holds track info dialog */
	private View trackInfoView;
	
	/** scroll position in dialog */
	int trackInfoScrollY;
	
	/** track title in dialog */
	String trackInfoTitle;
	
	/** album in dialog */
	String trackInfoAlbum;
	
	/** artist in dialog */
	String trackInfoArtist;
	
	/** year in dialog */
	String trackInfoYear;
	
	/** shoutcast info in dialog */
	String trackInfoShoutcast;
	
	/** item description in dialog */
	String trackInfoDescription;
	
	/** item whose track info is currently being fetched */
	AudioItem pendingTrackInfoItem;
	
	/** AsyncTask that loads track information for dialog */
    TrackInfoLoader trackInfoTask;
	
	/** URI that track info is not fetched again for */
	volatile String lastBadHtml;
	
	/** whether the playlist can be expanded */
	private boolean playlistExpandable;
	
	/** whether to start playing from the beginning once possible */
	private boolean autoPlayPending;
	
	/** whether activity is retaining instance before shutdown */
    private boolean retainingInstance;
	
	/** list view */
	protected RecyclerView playlistRecycler;
	
	/** list view layout manager */
	protected LinearLayoutManager layoutManager;
	
	/** menu item containing refresh action */
	private MenuItem refreshMenuItem;
	
	/** whether progress animation should run once the refresh action exists */
	private boolean refreshProgressRunning;
	
	/** whether we need the refresh action */
	private boolean needRefreshAction;
	
	/** whether the track info dialog is showing */
	boolean showingTrackInfo;
	
	/** the playlist shown in the list */
	private Playlist playlist;
	
	private AudioCacheApi cacheServiceHelper;
	
	/** track time seek bar */
	private SeekBar seekBar;
	
	/** TextView with current time */
	private TextView timeCurrentView;
	
	/** TextView with track information */
	private TextView trackTitleView;
	
	/** copy of actual toolbar color */
	private int toolbarColor;
	
	/** status information */
	private String statusText;
	
	/** station id */
	int stationId = -1;
	
	private int pendingPermissionType = -1;
	
	private int pendingPermissionIndex = -1;
	
	/** which player to use with this activity */
	private PlayerType playerMode = PlayerType.STREAM;
	
	private Toast toast = null;
	
	/**
	 * Kept as given; nothing here reads these values.
	 */
	private int unsetColorA = -536870913;
	private int unsetColorB = -536870913;	
			
	/** handles detecting if the service is bound */
	private boolean serviceBound = false;
    
	/** handles keeping track of whether service has been bound */
	private boolean bindRequested = false;
	
	private boolean ringtoneEnabled = true;
	
	private boolean notificationSoundEnabled = true;
	
	private boolean alarmSoundEnabled = true;
	
	/** whether sharing is offered in the context menu */
	private boolean shareEnabled = true;
	
	/** whether the share action is shown in the toolbar */
	private boolean shareActionEnabled = true;
	
	private boolean statusTextVisible = false;
	
	private final Handler handler = new Handler();
	
	/** display rotation when the activity was created */
	private int initialRotation = -1;
	
	/** index of track to play on start */
	private int autoPlayTrack = -1;
    
	/** handles connecting to an audio playback service */
    private ServiceConnection playbackConnection = new ServiceConnection()
    	{
    	// The binder only holds a reference to the service, so audioService can come back null if
    	// that reference has been cleared.
    	@Override
        public final void onServiceConnected(ComponentName className,
                IBinder serviceBinder)
    		{
            //get service
        	@SuppressWarnings("rawtypes")
			ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            if ((playlist != null) && (audioService != null))
        		{
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// An empty service playlist is treated like a missing one and replaced by ours.
            	if ((servicePlaylist != null)  && (servicePlaylist.size() != 0))
            		{
            		// When the service already plays a list matching ours, the activity takes the
            		// service's object, so index and position come from the running player.
            		if (playlist.isSamePlaylist(servicePlaylist))
            			{
            			//use the playlist from the service
            			playlist = servicePlaylist;
        				audioService.playerType = 1;
            			audioService.setAutoStart(false);
            			//update the adapter
                   		PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
                   		if (adapter != null)
                   			{adapter.setPlaylist(servicePlaylist);}
            			}
            		}
        		else
        			{
                	//playlist from service is missing or empty,
                	//so give it the activity playlist
                	audioService.setPlaylist(playlist);            	            		
    				audioService.playerType = 1;
                   	audioService.setAutoStart(false);
            		}
        		// A track index from the launching intent wins over the general auto-play flag,
        		// and both are cleared so playback starts only once.
        		if (autoPlayTrack >= 0)
        			{
            		playTrack(autoPlayTrack);
            		//don't let us start playing afterwards
            		autoPlayTrack = -1;
            		autoPlayPending = false;
            		return;
        			}
        		// Only reached without an explicit track; playback then starts at the first item.
        		if (autoPlayPending)
        			{
            		//start playback from beginning
            		playTrack(0);
            		//don't let us start playing afterwards
            		autoPlayPending = false;
        			}
        		}
            }
 
    	@Override
        public final void onServiceDisconnected(ComponentName arg0)
    		{serviceBound = false;}
    	};

	/** handles connecting to an audio cache service */
    private ServiceConnection cacheConnection = new ServiceConnection()
    	{
    	@Override
        public final void onServiceConnected(ComponentName className,
                IBinder serviceBinder)
    		{
            //get service
         	@SuppressWarnings("rawtypes")
			ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The cache service is taken from the same kind of binder as the playback service.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            //save changes to same file
            audioCacheService.setCurrentFile("audio_cache.dat");
            //load any new changes from other activities
            audioCacheService.loadAndMerge("Audio533196_cache.dat");
    		}
 
    	@Override
        public final void onServiceDisconnected(ComponentName arg0)
    		{
    		cacheServiceBound = false;
    		// The helper is dropped together with the binding, but audioCacheService itself keeps
    		// its last value.
    		cacheServiceHelper = null;
    		}
    	};
	
	/** handles blinking status text */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
			{
			if (timeCurrentView != null)
				{
				timeCurrentView.setVisibility(
					(statusTextVisible) ? View.VISIBLE : View.INVISIBLE);
				// The flag flips after each tick, so each call sets the visibility the previous
				// tick chose and the text blinks.
				statusTextVisible = !statusTextVisible;
				}
			} 
		});
	
	/** updates the seek bar with the current position while playing */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run()
			{
			if (audioService != null)
				{
				if (seekBar != null)
					{
					int position = audioService.getCurrentPosition();
					// -1 means no position is known; the bar is still set to it and the time text
					// shows 0:00.
					if (position != -1)
						{
						seekBar.setProgress(position);
						setCurrentTimeText(formatPosition(position));
						}
					else
						{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
						}
					// The updater reschedules itself every second only while playing, so the loop
					// ends on its own at pause or stop.
					if (audioService.isPlaying())
						{seekBar.postDelayed(seekBarUpdater, 1000L);}
					}
				}
			}
		};
	
	/** builds a description of the item suitable for sharing 
	 * @param audioItem
	 * @return "listening to" text with title (album, artist, year)
	 */
	private String buildTrackDescription(AudioItem audioItem)
		{
		String trackDescription = "";
		if (audioItem != null)
			{
			String title = audioItem.title;
			// A null or empty title falls through to the URI-only branch.
			if ((title != null) && (title.length() > 0))
				{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				//full format: Title (Album, Artist, Year)
				if (hasAlbum || hasArtist || hasYear)
					{
					title += " (";
					if (hasAlbum)
						{
						title += album;
						if (hasArtist)
							{title += ", " + artist;}
						if (hasYear)
							{title += ", " + year;}
						}
					else if (hasArtist)
						{
						title += artist;
						if (hasYear)
							{title += ", " + year;}
						}
					else if (hasYear)
						{title += year;}
					title += ")";
					}
				if (audioItem.isRemote())
					{
					//add separator space if there is a title
					if (title.length() > 0)
						{title += " ";}
					title += audioItem.uri;
					}
				trackDescription += title;
				}
			else
				{
				String uri = audioItem.uri;
				//if we only have the URI, use that
				if ((uri != null) && (uri.length() > 0))
					{trackDescription += audioItem.uri;}
				}
			}
		// Even a null item yields the "listening to" text with an empty description, so callers
		// test its length, not the result for null.
		String listeningTo = getString(R.string.listening_to, trackDescription);
		return listeningTo;
		}
		
	/**
	 * Stores the sound type and playlist index first so that the permission callbacks can finish
	 * the job after an asynchronous request.
	 */
	private void saveWithStoragePermission(int ringToneType, int menuItemId)
		{
		pendingPermissionType = ringToneType;
		pendingPermissionIndex = menuItemId;
		// With storage permission already granted the sound is set at once and the pending fields
		// are cleared at the end.
		if (ContextCompat
			.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
			{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
						{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
							{
							switch (whichButton)
								{
								case DialogInterface.BUTTON_POSITIVE:
									{
									// The sound type goes in as the request code so
									// onRequestPermissionsResult can pick the matching ringtone
									// type.
									ActivityCompat.requestPermissions(Audio533196.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
									break;
									}
								// Cancel and any button other than OK are both treated as a
								// refusal, which clears the pending request.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									{
									pendingPermissionType = -1;
									pendingPermissionIndex = -1;
									break;
									}
								}
							}
						},
						//treat cancel as a negative request
						new DialogInterface.OnCancelListener()
							{
							@Override
							public final void onCancel(DialogInterface dialog)
								{
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								}
							});
				}
			else
				{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringToneType);
				}
			}
		else
			{
			switch (ringToneType)
				{
				case MENU_GROUP_RINGTONE:
					{setAsRingtoneOrSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
						break;}
				case MENU_GROUP_NOTIFICATION:
					{setAsRingtoneOrSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
						break;}
				case MENU_GROUP_ALARM:
					{setAsRingtoneOrSound(menuItemId, RingtoneManager.TYPE_ALARM);	
						break;}
				// A type other than ringtone, notification or alarm does nothing, but still clears
				// the pending fields.
				default:
					{break;}
				}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
			}
		}
	
	/** Calls out to the playlist manager to load the playlist
	 * @param maxAge maximum age of the saved playlist in milliseconds
	 */
	private void loadPlaylist(long maxAge)
		{
		Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.action.LOAD",
			null, this, Audio533196_PlaylistManager.class);
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(intent);
		}
	
	/** Called when track info is retrieved 
	 * @param audioItem item queried
	 * @param streamInfo stream information (result)
	 */
	void onTrackInfoLoaded(final AudioItem audioItem,
			final TrackMetadata streamInfo)
		{
		//remove busy dialog    		
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	   	// The dialog work is posted to the handler because this callback may come from a
	   	// background task.
	   	if (handler != null)
    		{
		   	handler.post(new Runnable()
		    	{
		    	@Override
		    	public final void run()
		    		{
		       		removeDialog(GETTING_TRACK_INFO_DIALOG);
		    		//set content even if item is empty
		       		String metadataStatus = "";
		    		// An empty result is treated like no result: only the item's title and
		    		// description are shown.
		    		if ((streamInfo != null) && (streamInfo != TrackMetadata.empty()))
		    			{
		    			final String LINE_SEPARATOR = System.getProperty("line.separator");
		    			if (streamInfo.getSongTitle().length() <= 0)
		    				{
		    				//nothing but the item's title
		    				trackInfoTitle = audioItem.title;
		    				}
		    			else
		    				{
		    				//show item's title followed by stream text
		    				trackInfoTitle = audioItem.title 
		    					+ (LINE_SEPARATOR + LINE_SEPARATOR)
		    					+  streamInfo.getSongTitle();
		    				}
		    			//display values of other known fields
		    			metadataStatus = (
		    				((streamInfo.status != 0)
		    					? getString(R.string.metadata_status_online) 
		    					: getString(R.string.metadata_status_offline)) +
		    			LINE_SEPARATOR + getString(R.string.metadata_current_listeners,
		    				streamInfo.currentListeners, streamInfo.uniqueListeners) +
		    			LINE_SEPARATOR + getString(R.string.metadata_peak_listeners,
		    				streamInfo.peakListeners) +
		    			LINE_SEPARATOR + getString(R.string.metadata_max_listeners,
		    				streamInfo.maxListeners) +
		    			LINE_SEPARATOR + getString(R.string.metadata_bitrate,
		    				streamInfo.bitrate)
		    			);
		    			}
		    		else
		    			{
		    			trackInfoTitle = audioItem.title;
		    			}
		    		trackInfoShoutcast = metadataStatus;
					// Artist, album and year are always cleared, so the dialog hides those rows
					// for every item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					//add description, if there is one
					trackInfoDescription = audioItem.description;
					// A new result always opens scrolled to the top, unlike a restored dialog that
					// uses the saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					// The return value is not used, so this call does not change lastBadHtml or
					// any other state.
					isNewHtml(audioItem.uri);
		    		}
		    	});
    		}
		}

	/** forgets the track info lookup and the item it was for */
	void resetTrackInfo()
		{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		}

	/** puts the track info fields into the track info view, if it exists */
	void updateTrackViews()
		{
		setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
		}

	/** makes the track info dialog start at its top */
	void prepareTrackDialog()
		{trackInfoScrollY = 0;}

	/**
	 * Repeat mode is read from preferences shared under the soundboard activity name, so it is
	 * shared with other screens that use that name; OFF is the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
		{
		//first try our own saved value
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences preferences = getSharedPreferences(
			COM_FENDANOR_GHOSTSOUNDS_SOUNDBOARD_ACTIVITY, MODE_PRIVATE);
		if (preferences != null)
			{
			final String REPEAT_MODE = "REPEAT_MODE";
    		// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
    		// name.
    		repeatMode = Playlist.RepeatMode.valueOf(
    			preferences.getString(
    				REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
			}
		// Reached only when the preferences object is null, because with preferences valueOf
		// either returns a mode or throws.
		if (repeatMode == null)
			{
			//second try the activity's playlist
			if (playlist != null)
				{return playlist.repeatMode;}
			else if (audioService != null)
				{return audioService.getRepeatMode();}
			//third, return the starting default
			return Playlist.RepeatMode.OFF;
			}
		return repeatMode;
		}
	
	/**
	 * Always returns SEQUENTIAL: the null check below can never be true, so the playlist and
	 * service fallbacks are not reached.
	 */
	private Playlist.ShuffleMode getShuffleMode()
		{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
			{
			if (playlist != null)
				{return playlist.shuffleMode;}
			else if (audioService != null)
				{return audioService.getShuffleMode();}
			else
				{return Playlist.ShuffleMode.SEQUENTIAL;}
			}
		return shuffleMode;
		}

	/**
	 * writes repeat mode to preferences
	 * @param value new repeat mode
	 * @param displayString text to display to user
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String displayString)
		{
		// Service, playlist and preferences are updated together, so the next getRepeatMode gives
		// the same mode wherever it reads it.
		if (audioService != null)
			{audioService.setRepeatMode(value);}
		if (playlist != null)
			{playlist.repeatMode = value;}
		final SharedPreferences preferences = getSharedPreferences(
			COM_FENDANOR_GHOSTSOUNDS_SOUNDBOARD_ACTIVITY, MODE_PRIVATE);
		if (preferences != null)
			{
		   	final String REPEAT_MODE = "REPEAT_MODE";
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
				{
				editor.putString(REPEAT_MODE, value.name());
				// commit writes synchronously, so the new mode is on disk before the toast is
				// shown.
				editor.commit();
				} 
			}
		// A null or empty display string changes the mode without any toast; the options menu uses
		// this form.
		if ((displayString != null) && (displayString.length() > 0))
			{
			if ((displayString != null) && (displayString.length() > 0))
				{
				// One Toast object is reused, so fast repeated taps replace the message instead of
				// stacking toasts.
				if (toast == null)
					{toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);}
				if (toast != null)
					{
					toast.setText(displayString);
					toast.show();
					}
				}
			}
		}
	
	/**
	 * OK and Cancel both go to the same listener, which tells them apart by button id; closing the
	 * dialog any other way goes to the cancel listener.
	 */
	private void showConfirmDialog(String prompt,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
		{
		new AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
		}
	
	/**
	 * checks whether a URI differs from the last bad one
	 * @param html URI to check
	 * @return whether the URI is not the last bad one
	 */
	private boolean isNewHtml(String html)
		{
		// A null URI always counts as not new.
		return (html != null) && !html.equals(lastBadHtml);
		}
	
	/** returns whether the cached file exists */
	private boolean cachedFileExists(String fileName)
		{
		// An empty or null file name, or no bound cache service, counts as a missing file.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(audioCacheService.getCachedPath(fileName)).exists();
		}
	
	/** formats a position in the file for display */
	private static String formatPosition(int position)
		{return TimeFormat.format(position);}

	/** Requests WRITE_SETTINGS permission for API-23 or higher 
	 */
	private void requestWriteSettingsPermission(int ringToneType, int menuItemId)
		{
		// The pending fields carry the request through the system settings screen and back into
		// onActivityResult.
		pendingPermissionType = ringToneType;
		pendingPermissionIndex = menuItemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
				{
				@Override
				public final void onClick(DialogInterface dialog, int whichButton)
					{
					switch (whichButton)
						{
						case DialogInterface.BUTTON_POSITIVE:
							{
							Intent intent = new Intent(Settings
								.ACTION_MANAGE_WRITE_SETTINGS);
							// The settings screen is opened for this app's package only.
							intent.setData(Uri.parse("package:" +
								"com.fendanor.ghostsoundsoffline"));
							startActivityForResult(intent, ACTIVITY_WRITE_SETTINGS);
							break;
							}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							{
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
							}
						}
					}
				},
			//treat cancel as a negative request
			new DialogInterface.OnCancelListener()
				{
				@Override
				public final void onCancel(DialogInterface dialog)
					{
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
					}
				});
		}
	
	/** gives the service the updated playlist, keeping the current track if it is in the new list */
	private void updateServicePlaylist(Playlist newPlaylist)
		{
		if ((audioService != null) && (newPlaylist != null))
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
				{
				// Both sides of this comparison can differ only if prepare changed the service's
				// playlist, so the resume-index work below runs only for a changed list that still
				// matches the new one.
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
					{
					// A service playlist that no longer matches the new one is left alone; the
					// service is not handed a list belonging to something else.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						{return;}
					// The service's own current index is trusted only while it still points at the
					// item the service is playing; otherwise the item is looked up in the new
					// list.
					int resumeTrackIndex = servicePlaylist.getCurrentIndex();
					if ((resumeTrackIndex == -1) 
							|| !AudioItem.areSame(servicePlaylist.getItem(resumeTrackIndex),
								audioService.getCurrentItem()))
						{
						//try to find current item in new list
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
							{
							// The lookup tries item identity first and falls back to URI, so a
							// rebuilt item with the same address still keeps its place.
							resumeTrackIndex = newPlaylist.indexOf(currentItem);
							if (resumeTrackIndex == -1)
								{resumeTrackIndex = newPlaylist.indexOfUri(currentItem.uri);}
							}
						else
							{resumeTrackIndex = -1;}
						}
					// An index of -1 or one past the end of a shorter new list is dropped, and the
					// new playlist keeps its own current index.
					if (newPlaylist.isValidIndex(resumeTrackIndex))
						{newPlaylist.setCurrentIndex(resumeTrackIndex);}
					}
				// The playback position is copied even when the current index could not be carried
				// over.
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
				}
			// This runs whenever the service exists and a new playlist was given, including the
			// case where the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
			}
		}
	
	/** Called to set the status text */
	private void setStatusText(String message)
		{
		// The message is also stored so it survives a configuration change through
		// onSaveInstanceState.
		statusText = message;
		//find text view    	
		if (trackTitleView == null)
			{trackTitleView = (TextView)findViewById(R.id.track_title);}
		//set text view
		if (trackTitleView != null)
			{trackTitleView.setText(message);}
		}	   
	
	/** Called to set the current time text */
	private void setCurrentTimeText(String text)
		{
		if (timeCurrentView == null)
			{timeCurrentView = (TextView)findViewById(R.id.time_current);}
		if (timeCurrentView != null)
			{timeCurrentView.setText(text);}
		}

	/** Plays the specified track
	 * @param trackIndex position to play
	 */
	private void playTrack(int trackIndex)
		{
		// The playlist index is set even if no adapter item or service is found below, so a later
		// play starts from this track.
		if (playlist != null)
			{playlist.setCurrentIndex(trackIndex);}
		// Assumes playlistRecycler is set, which onCreate does before any click or context menu
		// can arrive.
		PlaylistAdapter adapter
	   		= (PlaylistAdapter)playlistRecycler.getAdapter();
		AudioItem item = (adapter != null)
			? (AudioItem)adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null))
			{
			//export activity playlist to service
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
	    	//update controls
			audioService.setAutoStart(false);
			//make intent to play
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
			//specify track to play
			intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			//stop asking us to display current item
			trackTitleView = null;
		    //make sure that we are communicating with service
			if (!serviceBound)
				{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	
	/**
	 * menuItemId is the playlist index, because context menu items are added with the row position
	 * as their id.
	 */
	private void setAsRingtoneOrSound(int menuItemId, int ringtoneType)
		{    	
		String externalStorageState = Environment.getExternalStorageState();
		//can only export if we have external storage we can write to
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
			{
			Toast.makeText(this, getString(
				R.string.unable_to_set_no_external_storage,
	    			getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show(); 	
			return;
			}
		if (playlist != null)
			{
			AudioItem audioItem = (playlist.isValidIndex(menuItemId))
				? playlist.getItem(menuItemId) : null;
			if (audioItem != null)
				{    				    				
    			//bail if live stream
    			if (audioItem.type.isLiveStream())
    				{
    	   			Toast.makeText(this,
    	   				getString(R.string.unable_to_set_live_stream,
    	    				getRingtoneTypeName(ringtoneType)),
    	    			Toast.LENGTH_LONG).show(); 	
    	   			return;
    				}
    			//bail if ringtone and no telephony
    			if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
    				{
       				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
       					Toast.LENGTH_LONG).show(); 	
       				return;
    				}
	        	//make intent to set ringtone
	        	Intent intent = new Intent(this,
	        		SetRingtoneService.class);
	        	intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
	        	intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_FOLDER",
	        		playlist.folder); 		
         		intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
         		// The result comes back by broadcast to SetRingtoneReceiver, which does nothing
         		// for either action.
         		startService(intent);
				}
			else
				{
				Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();			
				} 			    		
			}
		else
			{
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			}
		}
	
    /**
     * Returns the localized name of the specified ringtone manager type
     * @param ringtoneType one of the RingtoneManager type values
     */
    private String getRingtoneTypeName(int ringtoneType)
    	{
        int resource;
        switch (ringtoneType)
        	{
        	case RingtoneManager.TYPE_RINGTONE:
        		{resource = R.string.ringtone; break;}
        	case RingtoneManager.TYPE_NOTIFICATION:
        		{resource = R.string.notification_sound; break;}
        	case RingtoneManager.TYPE_ALARM:
        		{resource = R.string.alarm_sound; break;}
			// Only the three RingtoneManager types are accepted; any other type throws.
			default:
				{throw new IllegalArgumentException("Invalid type: " + ringtoneType);}
        	}
        return getString(resource);	
    	}

	/** returns the event name for analytics reporting */    
	private static String getAnalyticsEventName()
		{
		// Gives "soundboard_event".
		return ("Soundboard".toLowerCase() + "_event");
		}
    
	/** start or restart playlist expansion */
	private void expandPlaylist()
		{
		Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio533196_PlaylistManager.class);
		//construct playlist from resource files
		Playlist.PlaylistBuilder builder
			= new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_NAME;
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The class name lets the playlist point back to this activity.
		builder.ownerClassName = getClass().getName();
		//set the current playlist
		Audio533196_PlaylistManager.setCurrentPlaylist(builder.build());
		//set the parameters defining the playlist
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio533196_track_files);
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio533196_track_titles);
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio533196_track_descriptions);
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio533196_track_types);
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		// The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);  
		startService(intent);
		// The animation starts right away; if the menu is not created yet the flag makes
		// onCreateOptionsMenu start it.
		startRefreshAnimation();
		}

	/** matches the adapter to the playlist and starts pending playback */
	private void refreshPlaylistAdapter()
		{
		if (playlistRecycler == null)
			{return;}
		// The first call creates the adapter; later calls only swap the playlist so the list keeps
		// its layout manager.
		if (playlistRecycler.getAdapter() == null)
			{
			playlistRecycler.setAdapter(new PlaylistAdapter(
				this, this, this, playlist,
				R.layout.audio_list_row_audio533196));
			}
		else
			{
			PlaylistAdapter adapter
				= (PlaylistAdapter)playlistRecycler.getAdapter();
			if (adapter != null)
				{adapter.setPlaylist(playlist);} 
			}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
			{
	    	final String LIST_INDEX = "listIndex";
			// The stored list position starts at 0 and is written by saveListIndex before a
			// refresh and at pause.
			int listIndex = preferences.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
				{layoutManager.scrollToPosition(listIndex);}
			}
		// Pending playback waits until both the playlist and the service exist; whichever comes
		// last starts it.
		if ((playlist != null) && (audioService != null))
			{
			if (autoPlayTrack >= 0)
				{
				boolean samePlaylist = playlist
					.isSamePlaylist(audioService.getPlaylist());
				//start or restart playing
				if (audioService.isStopped() 
						|| (audioService.isPaused() && !samePlaylist))
					{playTrack(autoPlayTrack);}
				//we've consumed this
				autoPlayTrack = -1;
				}
			else
				{
				// The method returns here when there is nothing to auto-play, leaving
				// autoPlayPending untouched.
				if (!autoPlayPending)
					{return;}
				boolean samePlaylist = playlist.isSamePlaylist(
					audioService.getPlaylist());
				//start or restart playing
				if (audioService.isStopped() 
						|| (audioService.isPaused() && !samePlaylist))
					{playTrack(0);}
				}
			// Both auto-play requests are treated as used up, even when the service was already
			// busy and nothing started.
			autoPlayPending = false;
			}
		}
		
	/** saves the current list position */
	private void saveListIndex()
		{
		if (layoutManager != null)
			{
			//preserve position in the list
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition(); 
			if (listIndex == -1)
				{listIndex = 0;}
			//write the list index to preferences
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		   	if (preferences != null)
		   		{
		   		final String LIST_INDEX = "listIndex";
		   		SharedPreferences.Editor editor = preferences.edit();
		   		if (editor != null)
		   			{
		   			editor.putInt(LIST_INDEX, listIndex);
		   			editor.commit();
		   			} 
		   		}
			}
		}

	/** Returns whether the service is playing our playlist */
	private boolean isPlaylistPlaying()
		{
		//if no service, we aren't playing the playlist
		if (audioService == null)
			{return false;}
		//if no playlist, we aren't playing the playlist
		if (playlist == null)
			{return false;}
		Playlist servicePlaylist = audioService.getPlaylist();
		// isSamePlaylist is called on our playlist, so a null service playlist is passed to it rather
		// than checked here.
		if (playlist.isSamePlaylist(servicePlaylist))
			{return true;}
		return false;
		}
	
	/** Returns whether the app may write system settings
	 * (always true below API level 23)
	 */
	private boolean canWriteSettings()
		{
		boolean writeSettings = false;
		if (Build.VERSION.SDK_INT >= 23)
			{
			// From API 23 writing system settings, which setting a sound needs, is a special
			// permission the user grants on a settings screen.
			writeSettings = Settings.System.canWrite(this);
			}
		else
			{writeSettings = true;}
		return writeSettings;
		}
		
	private boolean hasTelephony()
		{
		TelephonyManager telephonyManager
	    	= (TelephonyManager)
	    		getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as having telephony, so ringtone options stay
		// available.
		return ((telephonyManager == null)
				|| (telephonyManager.getPhoneType()
					!= TelephonyManager.PHONE_TYPE_NONE));
		}
	
	/**
	 * Runs the refresh progress now if the menu item exists, otherwise remembers to start it when
	 * the menu is built.
	 */
	private void startRefreshAnimation()
		{
		if (refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressRunning = false;
			}
		else
			//menu item isn't created yet, so start when it is
			{refreshProgressRunning = true;}
		}
	
	private void stopRefreshAnimation()
		{
		if (refreshMenuItem != null)
	   		{android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);}   	
		// Cleared even without a menu item, so a later menu build does not start the animation
		// again.
		refreshProgressRunning = false;
		}

	/** Calls out to the playlist manager to save the playlist */
	private void savePlaylist()
		{
		if (playlist == null)
			{return;}
		Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.action.SAVE",
			null, this, Audio533196_PlaylistManager.class);
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		//set the current playlist
		Audio533196_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}
	
    /** 
     * Called when an item is clicked
     * @param position index of item clicked
     */
    @Override
    public final void onItemClick(int position)
    	{
    	//ignore when there's no item
    	if (position < 0)
    		{return;}
    	
       	playTrack(position);
		
		//call analytics
		String eventName = getAnalyticsEventName();
		String labelName = getActivityTitleForAnalytics();
    	}
	
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    	{
    	if (playlist != null)
	    	{
	    	if (playlist.isValidIndex(position))
	    		{
				//get name of item to set up header
	    		AudioItem audioItem = playlist.getItem(position);
	    		if (audioItem != null)
	    			{menu.setHeaderTitle(audioItem.title);}
	    		else
	    			{menu.setHeaderTitle(R.string.audio_context_menu_title);}
	    		// The ringtone option is hidden on devices without telephony, matching the check
	    		// in setAsRingtoneOrSound.
	    		if (ringtoneEnabled && hasTelephony())
	    			{
					// The row position is used as the item id, and onContextItemSelected reads it
					// back as the playlist index.
					menu.add(MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
					}
	    		if (notificationSoundEnabled)
	    			{
					menu.add(MENU_GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
					}
	    		if (alarmSoundEnabled)
	    			{
					menu.add(MENU_GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
					}
	    		if (shareEnabled)
	    			{
		    		menu.add(MENU_GROUP_SHARE, position, 0,
		    			R.string.audio_context_menu_share);   		
					}
	    		}    	    		
			}    	
    	}
    
	@Override
	protected String getActivityTitleForAnalytics()
		{return getString(R.string.Audio533196_activity_title);}
   	
	@Override
	protected String getActivityTypeForAnalytics()
		{return "Soundboard";}
	
	@Override
	protected boolean getHandleCustomWindowColor()
		{return false;}

	@Override
	public String[] getParentClassNamesArray()
		{return getResources().getStringArray(R.array.activity_000_classes);}

	@Override
	protected boolean isDetailActivity()
		{return false;}
	
	@Override
	protected boolean isParentReachable()
		{return parentChecker.isReachable(this, "material");}
	   
	@Override
	protected boolean isToolbarEnabled()
		{return true;}	

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
			{
			switch (requestCode)
				{
				case ACTIVITY_WRITE_SETTINGS:
					{
					//recheck that we have permission - treat as callback
					if (canWriteSettings())
						{
						// Both fields must still be set; a cancelled request has cleared them and
						// is not resumed.
						if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1))
							{saveWithStoragePermission(pendingPermissionType, pendingPermissionIndex);}
						}
					else
						{
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						}
					break;
					}
				default:
					{break;}
				}
			super.onActivityResult(requestCode, resultCode, data);
			}
		
   	@Override
		public void onBackPressed()
			{
	    	super.onBackPressed();
	   		}

	/** 
	 * Called when a view is clicked
	 * @param view handle to view receiving click event
	 */
	@Override
	public void onClick(View view)
		{
		if (view != null)
			{
			switch (view.getId())
				{
				//play or unpause
				case R.id.play:
					{
					if (audioService != null)
						{
						//export activity playlist to service
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
						Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass()); 
						//play the current track in the playlist
						int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX",
							trackIndex);
						intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
						startService(intent);
						//we pressed play on the media player
						String eventName = getAnalyticsEventName();
						String labelName = getActivityTitleForAnalytics();
						} 
					break;
					}
				//pause
				case R.id.pause:
					{
					if (audioService != null)
						{
		        		startService(new Intent(audioService.getPauseAction(), null, this,
		        			audioService.getClass()));
						}	        		
					break;
					}
				//stop
				case R.id.stop:
					{
					if (audioService != null)
						{
						//send the stop command to the media player
	        			startService(new Intent(audioService.getStopAction(), null, this,
	        				audioService.getClass()));
						}	        		
					break;
					}
				//skip back in list, or send previous to the service if it plays our list
				case R.id.prev:
					{	
					// Previous and Next go to the service only when it plays our playlist;
					// otherwise only the highlighted row in our list moves.
					if (isPlaylistPlaying())
						{
		        		startService(new Intent(audioService.getPreviousAction(), null, this,
		        			audioService.getClass()));
						}
					else
						{
						//just move back one
						if (playlist != null)
							{
							playlist.previous();
							RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
							if (adapter != null)
								{adapter.notifyDataSetChanged();}
							}
						else
							{Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();}
						}
					break;
					}
				//skip forward in list, or send next to the service if it plays our list
				case R.id.next:
					{
					if (isPlaylistPlaying())
						{
		        		startService(new Intent(audioService.getNextAction(), null, this,
		        			audioService.getClass()));
						}
					else
						{
						//just move forward one
						if (playlist != null)
							{
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
							if (adapter != null)
								{adapter.notifyDataSetChanged();}
							}
						else
							{Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();}
						} 							
					break;
					}
				// The shuffle mode chosen here is not stored anywhere, and getShuffleMode always
				// returns SEQUENTIAL, so every tap takes the first branch.
				case R.id.indicator_shuffle:
					{
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						{
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
						}
					else
						{
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						getString(R.string.audio_shuffle_is_off);
						}
					break;
					}
				// handle repeat
				case R.id.indicator_repeat:
					{
					// The repeat button cycles OFF, then one track, then all tracks, then OFF
					// again.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
						{
						case OFF:
							{setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
								break;}
						case ONE_TRACK:
							{setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
								break;}
						case ALL_TRACKS:
							{setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
								break;}
						default:
							{break;}
						}
					break;
					}
				}
			} 
		}
	
	@Override
    public boolean onContextItemSelected(MenuItem menuItem)
    	{
		//ignore items without an ID
    	int itemId = menuItem.getItemId();
    	// Items without an id are passed on, because the id is read as the playlist index below.
    	if (itemId == -1)
    		{return super.onContextItemSelected(menuItem);}	
    	
    	// Sound types, sharing, downloads and playback commands are all told apart by menu group.
    	int groupId = menuItem.getGroupId();
    	
    	//show the dialog while getting info
    	if (groupId == MENU_GROUP_INFO)
    		{
    		if (playlist != null)
    			{
    			AudioItem item = playlist.getItem(itemId);
    			if (item != null)
    				{
    				item.type.isLiveStream();
    				// The pending item must be set before showDialog, because onPrepareDialog
    				// reads it to start the task.
    				pendingTrackInfoItem = item;
    				showDialog(GETTING_TRACK_INFO_DIALOG);    					
    				}
    			}
    		return true;
    		}
    	
    	switch (groupId)
    		{
    		//set as ringtone
    		case MENU_GROUP_RINGTONE:
    			{
    			if (ringtoneEnabled)
    				{
		    	    // Without write-settings permission the user is first sent to the settings
		    	    // screen and the request resumes in onActivityResult.
		    	    if (canWriteSettings())
			    		{saveWithStoragePermission(MENU_GROUP_RINGTONE, itemId);}
			    	else
			    		{requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemId);}
					return true;
    				}
    			break;
    			}
    		//set as notification sound
			case MENU_GROUP_NOTIFICATION:
    			{
    			if (notificationSoundEnabled)
    				{
		    	    if (canWriteSettings())
			    		{saveWithStoragePermission(MENU_GROUP_NOTIFICATION, itemId);}
			    	else
			    		{requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, itemId);}
					return true;
    				}
    			break;
    			}
    		//set as alarm sound
			case MENU_GROUP_ALARM:
    			{
    			if (alarmSoundEnabled)
    				{
		    	    if (canWriteSettings())
			    		{saveWithStoragePermission(MENU_GROUP_ALARM, itemId);}
			    	else
			    		{requestWriteSettingsPermission(MENU_GROUP_ALARM, itemId);}
					return true;
    				} 
    			break;
    			}
		    //share item with application of user's choice
    		case MENU_GROUP_SHARE:
    			{   
    			if (shareEnabled)
    				{
   					Intent shareIntent = null;
	    	        if (playlist != null)
	    	        	{
	    	        	AudioItem item = playlist.getItem(itemId);
   	    				if (item != null)
   	    					{
   	    					String trackDescription = buildTrackDescription(item);
   	    					//need something, so default to station name
   	    					String shareText = (trackDescription.length() == 0)
   	    						? getString(R.string.listening_to,
   	    							StationNames.getName(this, stationId))
   	    						: trackDescription;
   	    					shareIntent = new Intent(Intent.ACTION_SEND);
   	    					shareIntent.setType("text/plain");
   	    					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
   	    					}
   	    				else
   	    					{Toast.makeText(this,
   	    						R.string.error_could_not_get_selected_item,
   	    						Toast.LENGTH_LONG).show();}
	    	        	}
	    	        else
	    	        	{Toast.makeText(this,
	    	        		R.string.error_no_playlist, Toast.LENGTH_LONG).show();}
	    	        if (shareIntent != null)
	    	        	{
	    	        	startActivity(shareIntent);
	    	        	return true;
	    	        	}
    				}
    			break;
    			}
    		//download and play when done
    		case MENU_GROUP_DOWNLOAD_AND_PLAY:
    			{  
    			if (playlist != null)
    				{
    				AudioItem audioItem = playlist.getItem(itemId);
    				if ((audioItem != null) && audioItem.isDownloadable()
    						&& !audioItem.type.isLiveStream())
    					{
	   			        // Separate ids from the generator give each PendingIntent its own request
	   			        // code, so they do not replace one another.
	   			        int eventId = IdGenerator.next();
	   			    	Playlist itemPlaylist = playlist;
	   			    	String itemTitle = audioItem.title;
	   			        //create intent to start media player with the item
	   			    	Intent audioIntent = new Intent("com.fendanor.ghostsoundsoffline.audio.action.PLAY",
	   			    		null, this, AudioService.class);
	   			    	audioIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", itemId);
	   			    	audioIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
	   			    	if (itemPlaylist != null)
	   			    		{
	   			    		audioIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_ID",
	   			    			itemPlaylist.id);
	   			    		}
	   			    	audioIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX",
	   			    		Audio533196_PlaylistManager.getActionPrefix());
	   			    	//add the requested item's title if it's not null or empty
	   			    	if ((itemTitle != null) && !itemTitle.isEmpty())
	   			    		{
	   			    		audioIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TITLE", itemTitle);
	   			    		}
	   			    	//lets the service reload the playlist
	   			    	Intent loadPlaylistIntent = Audio533196_PlaylistManager.createLoadIntent(this,
	   			    		PLAYLIST_FILENAME);
	   			    	// The load intent lets the service reload this saved playlist when the
	   			    	// download finishes and playback starts.
	   			    	audioIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_LOAD_INTENT",
	   			    			PendingIntent.getService(this,
	   			    			IdGenerator.next(),
	   			    			loadPlaylistIntent,
	   			    			0));
	   			        final PendingIntent startServiceIntent = PendingIntent.getService(this,
	   			            eventId,
	   			            audioIntent,
	   			            0);
    		        	// Without a PendingIntent the download is not started, but the menu event
    		        	// still counts as handled.
    		        	if (startServiceIntent == null)
    		        		{
    		        		Toast.makeText(this, R.string.error_unable_to_start_audio_service,
    		        			Toast.LENGTH_LONG).show();
    		        		return true;
    		        		}
					    // A bound cache service takes the request directly; otherwise it is sent
					    // as an intent, which also starts the service.
					    if (audioCacheService != null)
					    	{audioCacheService.startDownload(audioItem.uri, false, true, startServiceIntent);}
					    else
					    	{
		            		//make intent to download item
		        			Intent intent
		   	            		= new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
		   	            		null, getApplicationContext(),
		   	            		AudioCacheService.class);
		                	intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", audioItem.uri);
		                	intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", true);
		                	intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY_INTENT",
		                		startServiceIntent);
		                	startService(intent);
					    	}
    		        	//call analytics
    					String eventName = getAnalyticsEventName();
    					String labelName = getActivityTitleForAnalytics();
    					return true;
    					}
    				}
   				break;
    			}
    		//download (cache)
    		case MENU_GROUP_DOWNLOAD:
    			{
    			if (playlist != null)
    				{
    				AudioItem audioItem = playlist.getItem(itemId);
    				if ((audioItem != null) && audioItem.isDownloadable()
    						&& !audioItem.type.isLiveStream())
    					{
    					if (audioCacheService != null)
		   					{
		   					// A bound service only queues the download; the intent path starts it
		   					// without auto-play.
		   					audioCacheService.queueDownload(audioItem.uri);
		   					return true;
		   					}
		   				Intent intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
	    		   			null, getApplicationContext(),
	    		   			AudioCacheService.class);
			        	intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI",
			        		audioItem.uri);
			        	intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", false);
	                	startService(intent);
		   				return true;
    					}
    				}
    			break;
    			}
    		//cancel download
    		case MENU_GROUP_CANCEL_DOWNLOAD:
    			{
				if ((playlist != null) && (audioCacheService != null))
				    {
			        AudioItem audioItem = playlist.getItem(itemId);
			        if (audioItem != null)
			        	{
			        	audioCacheService.cancelDownload(audioItem.uri);
						return true;
			    		}
				    }
    			break;
    			}
    		case MENU_GROUP_PLAY_NOW:
    		case MENU_GROUP_PLAY_NOW_CONTEXT:
				{
				playTrack(itemId);
				
				//call analytics
				String eventName = getAnalyticsEventName();
				String labelName = getActivityTitleForAnalytics();
		    	return true;
				}
			case MENU_GROUP_PAUSE_CONTEXT:
				{
				// Pause and stop act only on the current track of our playlist while the service
				// plays it.
				if ((audioService != null) && (playlist != null)
					 && playlist.isSamePlaylist(audioService.getPlaylist())
					 && playlist.isCurrentIndex(itemId))
					{
					audioService.playerType = 1;
					audioService.setAutoStart(false);			            	
            		startService(new Intent(audioService.getPauseAction(), null, this,
            			audioService.getClass()));
    		    	return true;
					}
				break;	            	
				}
			case MENU_GROUP_STOP_CONTEXT:
				{
				if ((audioService != null) && (playlist != null)
					 && playlist.isSamePlaylist(audioService.getPlaylist())
					 && playlist.isCurrentIndex(itemId))
					{
					audioService.playerType = 1;
					audioService.setAutoStart(false);
            		startService(new Intent(audioService.getStopAction(), null, this,
            			audioService.getClass()));
    		    	return true;
					}
				break;	            	
				}
			case MENU_GROUP_RESTART_CONTEXT:
				{
				if ((audioService != null) && (playlist != null))
					{
					boolean updateList = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
						 && playlist.isCurrentIndex(itemId))
						{
						audioService.playerType = 1;
						audioService.setAutoStart(false);
						// Restarting the playing track seeks to 0 and also clears its saved
						// progress in the cache.
						audioService.seekTo(0);
						if (audioCacheService != null)
							{
							audioCacheService.setItemProgress(
								playlist.getUri(itemId), 0);
							}
						updateList = true;
						}
					else if (audioCacheService != null)
						{
						audioCacheService.setItemProgress(
							playlist.getUri(itemId), 0);
						updateList = true;
						}
					//make sure the list reflects the new position in the file (0)
					if (updateList)
						{
						RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
						if (adapter != null)
							{
							adapter.notifyDataSetChanged();
							// The event counts as handled only if the list could be redrawn;
							// otherwise it falls through to the final return.
							return true;
							}
						}
					}
				break;	            	
				}
    		//delete cached item
    		case MENU_GROUP_DELETE:
    			{   
    			if (playlist != null)
    				{
    				AudioItem audioItem = playlist.getItem(itemId);
    				if (audioItem != null)
    					{
			    	    if (audioCacheService != null)
	    			    	{
			    	    	audioCacheService.deleteCached(audioItem.uri);
			    	    	return true;
	    			    	}
        			    Intent intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DELETE",
		    		   		null, getApplicationContext(), AudioCacheService.class);
        			    intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI",
        			    	audioItem.uri);
        			    startService(intent);
						return true;
    					}
					}
    			break;
    			}
			default:
				{return super.onContextItemSelected(menuItem);}
    		}
    	// Cases that break, such as a disabled option or a missing item, still report the menu
    	// event as handled.
    	return true;    	
    	}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);        

		//get handle to local broadcast manager
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Audio533196_activity_title);
		
    	//initialize list view
		playlistRecycler = (RecyclerView)findViewById(R.id.recycler);
		playlistRecycler.setHasFixedSize(true);
		// use a linear layout manager
        layoutManager = new LinearLayoutManager(this); 
		playlistRecycler.setLayoutManager(layoutManager);
        
		//set station ID
		if (stationId == -1)
			{stationId = StationNames.getDefaultIndex(this);}
		
		//whether track info is shown or being fetched
		boolean trackInfoActive;
		
		if (savedInstanceState != null)
	    	{
			// A restored pending item also counts as active track info, so the restored session
			// does not reuse the day-old saved playlist.
			trackInfoActive = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			//get current item that track info is being fetched for
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(PENDING_TRACK_INFO_ITEM);
			if (pendingTrackInfoItem != null)
				{trackInfoActive = true;}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);		
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				{setStatusText(statusText);}
			//is progress running?
			refreshProgressRunning = savedInstanceState.getBoolean(REFRESH_PROGRESS_RUNNING);
			//do we need the refresh action?
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
			pendingPermissionType = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingPermissionIndex = savedInstanceState.getInt("PendingRequestType", -1);
	    	}
		else
			{trackInfoActive = false;}
		
		Intent intent = getIntent();
		if ((intent != null) && (savedInstanceState == null))
			{
			//save index of track to play on start
			autoPlayTrack
				= intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			boolean fromNotification
				= intent.getBooleanExtra("fromNotification", false);
			}
		autoPlayPending = false;
		// While the manager is still loading, no new load or build starts; the PLAYLIST_LOADED
		// broadcast delivers the result.
		if (!Audio533196_PlaylistManager.isLoading(this))
			{
    		//get whether we need an expandable playlist
        	playlistExpandable = Playlist.isExpandable(
        		this, R.array.Audio533196_track_types, R.array.Audio533196_track_files);
    		if (playlistExpandable)
    			{
    			needRefreshAction = true;
    			//only accept a day-old playlist if no track info is shown
    			long maxAgeMillis
    				= (!showingTrackInfo && !trackInfoActive)
    					? DAY_IN_MILLISECS : 0L;
        		loadPlaylist(maxAgeMillis);
    			}
    		else
    			{
            	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            	builder.name = PLAYLIST_NAME;
            	Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
    				R.array.Audio533196_track_files,
    				R.array.Audio533196_track_titles,
    				R.array.Audio533196_track_descriptions,
    				R.array.Audio533196_track_types);
            	resourceBuilder.type = Playlist.PlaylistType.MANUAL;
            	resourceBuilder.shuffleMode = getShuffleMode();
            	resourceBuilder.repeatMode = getRepeatMode();
            	resourceBuilder.ownerClassName = getClass().getName();
    			playlist = resourceBuilder.build();
        		refreshPlaylistAdapter();
    			}
			}
		else
			{
			// Expandability is worked out again only on a fresh start; a restored state already
			// carries both flags.
			if (savedInstanceState == null)
				{
        		//get whether we need an expandable playlist
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
        			this, R.array.Audio533196_track_types, R.array.Audio533196_track_files);
				}
			// An expansion still running in the manager resumes its animation on the new activity.
			if (Audio533196_PlaylistManager.isExpanding(
					this))
		    	{startRefreshAnimation();}
			}
		
		// volume can be controlled during playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		
		//remember the initial rotation (used to detect orientation changes)
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
			.getDefaultDisplay();
		// The rotation is stored so onPause can tell a rotation from leaving the screen.
		if (display != null)
			{initialRotation = display.getRotation();}
		}
	
		
  	/** Handles event when dialog is being created */
	@Override
	protected Dialog onCreateDialog(int requestCode)
		{
		Dialog dialog = null;
	    switch (requestCode)
	    	{
	    	case TRACK_INFO_DIALOG:
	    		{
	    		// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
	    		// can read its scroll position.
	    		trackInfoView
	    			= LayoutInflater.from(this)
	    				.inflate(R.layout.audio_track_info, null);
	    		dialog = new AlertDialog.Builder(this)
	    			.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
							{
							@Override
							public final void onClick(DialogInterface dialogInterface, int whichButton)
								{
								//stop showing dialog
								showingTrackInfo = false;
								}
							})
					//set the handler called if the dialog is cancelled
		            .setOnCancelListener(new DialogInterface.OnCancelListener()
			            {
			            @Override
			            public final void onCancel(DialogInterface dialogInterface)
			            	{
			            	//stop showing dialog
							showingTrackInfo = false;
			            	}
			            })
	    			.create();
	    		break;
	    		}
	    	case GETTING_TRACK_INFO_DIALOG:
	    		{
	    		//progress dialog
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
	    		progressDialog.setIndeterminate(true);
		        //set handler called if we cancel
	    		progressDialog.setOnCancelListener(
	    			new DialogInterface.OnCancelListener()
	    			{
	    			@Override
	    	        public final void onCancel(DialogInterface dialogInterface)
	    				{
	    				// Cancel only cleans up a running task; with no task the dialog is left
	    				// for the task's own callbacks to remove.
	    				if (trackInfoTask != null)
	    					{
	    					trackInfoTask.cancel(true);
	    					trackInfoTask = null;
	    					pendingTrackInfoItem = null;
	    		       		removeDialog(GETTING_TRACK_INFO_DIALOG);
	    					}
	    				}
	    			});
	    		dialog = progressDialog;
	    		break;
	    		}
	    	}
	    if (dialog == null)
	    	{dialog = super.onCreateDialog(requestCode);}
	    return dialog;
		}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		//used to resolve menu XML
		MenuInflater menuInflater = getMenuInflater();
		
		//load the menu resource
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		
		//set visibility of share action
		if (shareActionEnabled)
			{
			MenuItem shareMenuItem
				= menu.findItem(R.id.share);
			if (shareMenuItem != null)
				{
				// The share action is pinned to the toolbar instead of the overflow menu.
				shareMenuItem.setShowAsAction(MenuItem
					.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
					{
					shareMenuItem.setShowAsAction(MenuItem
						.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			{menu.removeItem(R.id.share);}
		
		//keep the refresh button only if the playlist can be expanded
		if (needRefreshAction)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// An animation asked for before the menu existed starts now that the refresh item is
			// known.
			if (refreshProgressRunning)
				{startRefreshAnimation();}
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
		}

	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		}
    	
	/** Handles event when activity is destroyed */
	@Override
	protected void onDestroy()
		{
		//stop service if it's playing, unless we're only changing configuration
		if (audioService != null)
			{	
			// A stop during a configuration change is skipped so playback survives rotation.
			if (!retainingInstance && audioService.isPlaying())
	       		{
				startService(new Intent(audioService.getStopAction(), null, this,
					audioService.getClass()));
	       		}
			}
		//clean up the async task
		if (trackInfoTask != null)
			{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
			}
		pendingTrackInfoItem = null;
		// The reference is dropped here, but unbinding happens in onStop.
		audioService = null;
		//call parent method
		super.onDestroy();
		}

	/**
	 * Handles event when a MenuItem has been selected
	 *
	 * @param menuItem menu item selected
	 * @return whether the event was handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
		{
		boolean handled = false;
		switch (menuItem.getItemId())
			{
			// This item only shows a message.
			case R.id.goto_current_track:
				{
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
				}
			case R.id.refresh:
				{
				//save list position
				saveListIndex();
				//rebuild list from bundled data
				expandPlaylist();
				//call analytics
				String eventName = getAnalyticsEventName();
				String labelName = getActivityTitleForAnalytics();
				handled = true;
				break;
				}
			//set repeat all
			case R.id.repeat_mode_all:
				{
				if (playlist != null)
					{
					Playlist.RepeatMode nextMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(nextMode, null);
					handled = true;					
					}
				break;
				}
	 		//set no repeat
			case R.id.repeat_mode_off:
				{
				if (playlist != null)
					{
					Playlist.RepeatMode nextMode = Playlist.RepeatMode.OFF;
					setRepeatMode(nextMode, null);	
					handled = true;					
					}
				break;
				}
			//set repeat one
			case R.id.repeat_mode_single:
				{
				if (playlist != null)
					{
					Playlist.RepeatMode nextMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(nextMode, null);
					handled = true;					
					}
				break;
				}
			case R.id.share:
				{
				//get track and stream information to share
				String trackDescription = "";
				// While the service is active the share text comes from its now-playing text;
				// otherwise from our playlist's current item.
				if ((audioService != null) && audioService.isActive())
					{
					String streamTitle = audioService.getNowPlayingText();
					if ((streamTitle != null) && (streamTitle.length() > 0)
						&& !streamTitle.equals(getString(R.string.no_track)))
						{
						trackDescription = getString(
							R.string.listening_to, streamTitle);
						}
					AudioItem item = audioService.getCurrentItem();
					if ((item != null) && item.isRemote())
						{
						//add a space if there's content before the item
						if (trackDescription.length() > 0)
							{trackDescription += " ";}
						trackDescription += item.uri;
						}
					}
				else if ((playlist != null)
					&& (playlist.getCurrentIndex() != -1))
					{
					//get description of current item
					trackDescription = buildTrackDescription(playlist.getCurrentItem());
					}
				//need something, so default to station name
				String shareText = (trackDescription.length() == 0)
					? getString(R.string.listening_to,
						StationNames.getName(this, stationId))
					: trackDescription;
				//share as text message
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
				}
			//set no shuffle
			case R.id.shuffle_mode_off:
				{
				Playlist.ShuffleMode nextMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
				}
			//set shuffle
			case R.id.shuffle_mode_on:
				{
				Playlist.ShuffleMode nextMode = Playlist.ShuffleMode.SHUFFLE;
				break;
				}
			case R.id.stop:
				{
				//send the command to stop playback
				if (audioService != null)
					{
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
					}
				handled = true;
				break;						
				}
			default:
				{
				break;
				}
			}				
		//if we didn't handle it, look for the next handler in the chain
		if (!handled)
			{
			if (super.onOptionsItemSelected(menuItem))
				{return true;}
			return false;
			}				
		return true;
		}

	@Override
	protected void onPause()
		{
		super.onPause();
		if (audioService != null)
			{
			//stop the player unless the display has rotated
			//(orientation changes keep playing)
			if (audioService.isPlaying())
				{
				Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay();
				if (display != null)
					{
					int rotation = display.getRotation();
					if (initialRotation == rotation)
						{
		         		//send the stop command to the media player
	         			startService(new Intent(audioService.getStopAction(), null, this,
	         				audioService.getClass()));
						}
					}
				}
			}
		saveListIndex();
    	// Reset so a stop in onDestroy or onUserLeaveHint applies again unless a new configuration
    	// change marks the instance as retained.
    	retainingInstance = false;
		}

	/** modifies dialogs before they are shown */    
	@Override
	protected void onPrepareDialog(int requestCode, Dialog dialog)
		{    	
		super.onPrepareDialog(requestCode, dialog);
    	switch (requestCode)
	    	{
            case TRACK_INFO_DIALOG:
        		{
            	// The dialog is filled only while it is meant to show, from the fields that
            	// survive a restart.
            	if (showingTrackInfo 
            			&& (trackInfoView != null))
            		{
            		//title
            		TextView titleText
        		   		= (TextView)trackInfoView
            		    	.findViewById(R.id.title_text);
        		   	if (titleText != null)
        		   		{
        		   		// An empty title shows the placeholder text instead of a blank line.
        		   		String titleValue = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
        		   			? trackInfoTitle : getString(R.string.track_has_no_title);
       		   			titleText.setText(titleValue);
        		   		}
        		   	//artist
        		   	View artistHeading
        		   		= trackInfoView.findViewById(R.id.artist_heading);
        		   	View artistLine
            			= trackInfoView.findViewById(R.id.artist_line);
        		   	TextView artistText
        		   		= (TextView)trackInfoView
	        		    	.findViewById(R.id.artist_text);
        		   	// Each optional field shows its heading, divider and text only when it has a
        		   	// value; otherwise all three are removed from the layout.
        		   	if ((trackInfoArtist != null) 
        		   			&& (trackInfoArtist.length() > 0))
	        		   	{
	        		   	if (artistHeading != null)
		        			{artistHeading.setVisibility(View.VISIBLE);}
	            		if (artistLine != null)
		        			{artistLine.setVisibility(View.VISIBLE);}
	        		   	if (artistText != null)
	        		   		{
	        		   		artistText.setText(trackInfoArtist);
	        		   		artistText.setVisibility(View.VISIBLE);
	        		   		}
	        		   	}
        		   	else
	        		   	{
	        		   	if (artistHeading != null)
		        			{artistHeading.setVisibility(View.GONE);}
	            		if (artistLine != null)
		        			{artistLine.setVisibility(View.GONE);}
	        		   	if (artistText != null)
	        		   		{artistText.setVisibility(View.GONE);}
	        		   	}
        		   	//album
        		   	View albumHeading
        		   		= trackInfoView.findViewById(R.id.album_heading);
        		   	View albumLine
            			= trackInfoView.findViewById(R.id.album_line);
        		   	TextView albumText
        		   		= (TextView)trackInfoView
	        		    	.findViewById(R.id.album_text);
        		   	if ((trackInfoAlbum != null) 
        		   			&& (trackInfoAlbum.length() > 0))
	        		   	{
	        		   	if (albumHeading != null)
		        			{albumHeading.setVisibility(View.VISIBLE);}
	            		if (albumLine != null)
		        			{albumLine.setVisibility(View.VISIBLE);}
	        		   	if (albumText != null)
	        		   		{
	        		   		albumText.setText(trackInfoAlbum);
	        		   		albumText.setVisibility(View.VISIBLE);
	        		   		}
	        		   	}
        		   	else
	        		   	{
	        		   	if (albumHeading != null)
		        			{albumHeading.setVisibility(View.GONE);}
	            		if (albumLine != null)
		        			{albumLine.setVisibility(View.GONE);}
	        		   	if (albumText != null)
	        		   		{albumText.setVisibility(View.GONE);}
	        		   	}
        		   	//year
        		   	View yearHeading
        		   		= trackInfoView.findViewById(R.id.year_heading);
        		   	View yearLine
            			= trackInfoView.findViewById(R.id.year_line);
        		   	TextView yearText
        		   		= (TextView)trackInfoView
	        		    	.findViewById(R.id.year_text);
        		   	if ((trackInfoYear != null) 
        		   			&& (trackInfoYear.length() > 0))
	        		   	{
	        		   	if (yearHeading != null)
		        			{yearHeading.setVisibility(View.VISIBLE);}
	            		if (yearLine != null)
		        			{yearLine.setVisibility(View.VISIBLE);}
	        		   	if (yearText != null)
	        		   		{
	        		   		yearText.setText(trackInfoYear);
	        		   		yearText.setVisibility(View.VISIBLE);
	        		   		}
	        		   	}
        		   	else
	        		   	{
	        		   	if (yearHeading != null)
		        			{yearHeading.setVisibility(View.GONE);}
	            		if (yearLine != null)
		        			{yearLine.setVisibility(View.GONE);}
	        		   	if (yearText != null)
	        		   		{yearText.setVisibility(View.GONE);}
	        		   	}
        		   	//Shoutcast
        		   	View shoutcastHeading
        		   		= trackInfoView.findViewById(R.id.shoutcast_heading);
        		   	View shoutcastLine
            			= trackInfoView.findViewById(R.id.shoutcast_line);
        		   	TextView shoutcastText
        		   		= (TextView)trackInfoView
	        		    	.findViewById(R.id.shoutcast_text);
        		   	if ((trackInfoShoutcast != null) 
        		   			&& (trackInfoShoutcast.length() > 0))
	        		   	{
	        		   	if (shoutcastHeading != null)
		        			{shoutcastHeading.setVisibility(View.VISIBLE);}
	            		if (shoutcastLine != null)
		        			{shoutcastLine.setVisibility(View.VISIBLE);}
	        		   	if (shoutcastText != null)
	        		   		{
	        		   		shoutcastText.setText(trackInfoShoutcast);
	        		   		shoutcastText.setVisibility(View.VISIBLE);
	        		   		}
	        		   	}
        		   	else
	        		   	{
	        		   	if (shoutcastHeading != null)
		        			{shoutcastHeading.setVisibility(View.GONE);}
	            		if (shoutcastLine != null)
		        			{shoutcastLine.setVisibility(View.GONE);}
	        		   	if (shoutcastText != null)
	        		   		{shoutcastText.setVisibility(View.GONE);}
	        		   	}
        		   	//description
        		   	View descriptionHeading
        		   		= trackInfoView.findViewById(R.id.description_heading);
        		   	View descriptionLine
            			= trackInfoView.findViewById(R.id.description_line);
        		   	TextView descriptionText
        		   		= (TextView)trackInfoView
	        		    	.findViewById(R.id.description_text);
        		   	if ((trackInfoDescription != null) 
        		   			&& (trackInfoDescription.length() > 0))
	        		   	{
	        		   	if (descriptionHeading != null)
		        			{descriptionHeading.setVisibility(View.VISIBLE);}
	            		if (descriptionLine != null)
		        			{descriptionLine.setVisibility(View.VISIBLE);}
	        		   	if (descriptionText != null)
	        		   		{
	        		   		descriptionText.setText(trackInfoDescription);
	        		   		descriptionText.setVisibility(View.VISIBLE);
		       				//scroll to original position if we can find the scrollview
		       				final ScrollView scrollView
		       					= (ScrollView)trackInfoView
		       						.findViewById(R.id.scrollview);
		       				if (scrollView != null)
		       					{
		       					// The scroll is posted so it runs after the layout, when the
		       					// restored offset can be applied.
		       					scrollView.post(
		       						new Runnable()
										{
		       				            @Override 
		       				            public final void run()
		       				            	{
		       				                scrollView.scrollTo(0, trackInfoScrollY);
		       				            	}
			       					     });
		       					}
	        		   		}
	        		   	}
        		   	else
	        		   	{
	    	        	if (descriptionHeading != null)
		        			{descriptionHeading.setVisibility(View.GONE);}
	            		if (descriptionLine != null)
		        			{descriptionLine.setVisibility(View.GONE);}
	        		   	if (descriptionText != null)
	        		   		{descriptionText.setVisibility(View.GONE);}
	        		   	}
            		}
        		break;
        		}
	    	case GETTING_TRACK_INFO_DIALOG:
	    		{
		    	final AudioItem pendingItem = pendingTrackInfoItem;
		    	if (pendingItem != null)  
		    		{
		    		// Live stream info is fetched only if this URI has not failed before;
		    		// otherwise the dialog opens with only the item's own data.
		    		if (pendingItem.type.isLiveStream())
		    			{
		    			//live stream: fetch stream information unless it failed before
		    			if (isNewHtml(pendingItem.uri))
		    				{
			    			pendingTrackInfoItem = pendingItem;
				    		final ResultListenerHolder.ResultListener resultListener
				    			= new ResultListenerHolder.ResultListener()
								{
								public final void onResult(TrackMetadata result)
									{
									onTrackInfoLoaded(pendingItem, result);
									}

								public final void onError(String error,
									int code)
									{
									//remove busy dialog    		
									trackInfoTask = null;
									pendingTrackInfoItem = null;
							    	if (handler != null)
							    		{
							    		handler.post(new Runnable()
									    	{
									    	@Override
									    	public final void run()
									    		{removeDialog(GETTING_TRACK_INFO_DIALOG);}
									    	});
							    		}
									}
								};
				    		// The task is kept in trackInfoTask so cancel and onDestroy can stop
				    		// it.
				    		LiveStreamInfoTask shoutcastTask = new LiveStreamInfoTask(resultListener);
				    		trackInfoTask = shoutcastTask;
				    		shoutcastTask.execute(new String[]{pendingItem.uri});
				    		break;
		    				}
		    			onTrackInfoLoaded(pendingItem, TrackMetadata.empty());
		    			break;
		    			}
	    			pendingTrackInfoItem = pendingItem;
		    		final ResultListenerHolder.ResultListener resultListener
		    			= new ResultListenerHolder.ResultListener()
						{
						public final void onResult(TrackMetadata result)
							{
							onTrackInfoLoaded(pendingItem, result);
							}

						public final void onError(String error,
							int code)
							{
							//remove busy dialog    		
							trackInfoTask = null;
							pendingTrackInfoItem = null;
					    	if (handler != null)
					    		{
					    		handler.post(new Runnable()
							    	{
							    	@Override
							    	public final void run()
							    		{removeDialog(GETTING_TRACK_INFO_DIALOG);}
							    	});
					    		}
							}
						};
	        		// Bundled assets are read from a file descriptor; other items are treated as
	        		// streams.
	        		if (pendingItem.isAsset())
	        			{
	        			AssetInfoTask audioTask
	        			 	= new AssetInfoTask(resultListener);
	        			trackInfoTask = audioTask;
	    			    try
	    			    	{
	    			    	String uri = pendingItem.uri;
	    					//add asset folder to path
	    			    	String assetFolder = playlist != null ? playlist.folder : null;
	    			    	// An empty or null asset folder means the URI is already the asset
	    			    	// path.
	    			    	String path = ((assetFolder != null)
	    			    			&& !"".equals(assetFolder))
	    			    		? assetFolder + "/" + uri : uri;
	    					// The asset is opened on the UI thread; openFd throws IOException when
	    					// it is missing or compressed, which is handled below.
	    					audioTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
	    			    	} 
	    			    catch (IOException e)
	    			    	{
		        			e.printStackTrace();
		    				trackInfoTask = null;
		    				pendingTrackInfoItem = null;
	    				   	if (handler != null)
	    			    		{
	    			    		handler.post(new Runnable()
	    					    	{
	    					    	@Override
	    					    	public final void run()
	    					    		{removeDialog(GETTING_TRACK_INFO_DIALOG);}
	    					    	});
	    			    		}
	    			    	}
	    			    break;
	        			}
	        		AudioTask streamTask = new AudioTask(resultListener);
	        		trackInfoTask = streamTask;
	        		streamTask.execute(new String[]{pendingItem.uri});
		    		}
		    	else
		    		{
		    		// With no pending item, for instance after a restart, the busy dialog is
		    		// removed right away.
		    		if (handler != null)
		    			{
			    		handler.post(new Runnable()
				    		{
				    		@Override
				    		public final void run()
				    			{removeDialog(GETTING_TRACK_INFO_DIALOG);}
				    		});
		    			}	    		
		    		}
		    	break;
	    		}

	        default:
	        	{break;}
	    	}
		}
    
	/** Handles event when the options menu is prepared */    	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		//set up the repeat mode menu item to indicate the current mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
			{    			    		
			SubMenu mainRepeatMenu = repeatItem.getSubMenu();
			if (mainRepeatMenu != null)
				{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int targetId = R.id.repeat_mode_off;
				switch (repeatMode)
					{
					case ONE_TRACK:
						targetId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						targetId = R.id.repeat_mode_all;
						break;
					default:
						break;
					}
				MenuItem currentItem = mainRepeatMenu.findItem(targetId);
				if (currentItem != null)
					{currentItem.setChecked(true);}
				}
			}
		return super.onPrepareOptionsMenu(menu);
		}
    	
	/** Handles event when a permission request completes  */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults)
		{
		switch (requestCode)
			{
			case MENU_GROUP_RINGTONE:
				{
				// An empty result array means the request was cancelled, and the sound is then not
				// set.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);}					
				break;
				}
			case MENU_GROUP_NOTIFICATION:
				{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);}					
				break;
				}
			case MENU_GROUP_ALARM:
				{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);}					
				break;
				}
			default:
				{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
				}
			}
		//clear pending permission type
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
		}
	
		@Override
    protected void onRestart()
			{
    	super.onRestart();
    	if (playlistExpandable)
    		{
    		// Resets the ad helper only when returning to an expandable list.
    		AdHelper.reset();
    		PlaylistStatus status = Audio533196_PlaylistManager
     			.getStatus(this);
    		// A list left expanded but not saved is rebuilt; a saved one is reloaded if under a
    		// day old.
    		if (status == PlaylistStatus.EXPANDED)
    			{
    			expandPlaylist();
    			return;
    			}    		
    		if (status == PlaylistStatus.SAVED)
    			//reload the saved playlist if it is less than a day old
    			{loadPlaylist(DAY_IN_MILLISECS);}
   		}
			}
			
	/** Handles event when the instance is being restored into a new activity */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);		
		}
    
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String REFRESH_PROGRESS_RUNNING = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	
	final static private String COM_FENDANOR_GHOSTSOUNDS_SOUNDBOARD_ACTIVITY
		= "com.fendanor.ghostsoundsoffline.SoundBoardActivity";

	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

	@Override
    protected void onResume()
		{
		super.onResume();
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
    	{
    	// Marks a configuration change so onDestroy and onUserLeaveHint keep playback going.
    	retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
    	}

	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);
		
		//store the item we were getting track info for
		if (pendingTrackInfoItem != null)
    		{outState.putParcelable(PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);}
		
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The scroll offset is read from the live view so the restored dialog opens at the same
		// place.
		if (showingTrackInfo && (trackInfoView != null))
			{
			//save scroll position if we have a dialog up
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null)
        		{
				trackInfoScrollY = scrollView.getScrollY();
	        	outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
	        	}
    		}
		
		//track info dialog fields
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		//save whether progress was running when we left
		outState.putBoolean(REFRESH_PROGRESS_RUNNING, refreshProgressRunning);
		//do we need the refresh action?
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		//can we expand the playlist?
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		//save display status
		outState.putString(STATUS_TEXT, statusText);
		outState.putInt("PendingRequestCode", pendingPermissionType);
		outState.putInt("PendingRequestType", pendingPermissionIndex);
		}
    
	/** Called when the activity becomes visible */
    @Override
	protected void onStart()
		{
		//call parent method
		super.onStart();
	   	//get current player type from preferences
		playerMode = PodcastPreferences.getPlayerType(this);
		//bind to the playback service
		if (!serviceBound && !bindRequested)
    			{		    		
    			bindRequested = true;
				Intent intent
					= new Intent("com.fendanor.ghostsoundsoffline.soundboard.action.START",
						null, this, SoundboardService.class);
				// The service is bound with player type 1, the same value this activity sets on
				// the service everywhere else.
				intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
	    		bindService(
	    			intent,
	    			playbackConnection,
	    			Context.BIND_AUTO_CREATE);				
    			}	    	
		
		//set up playback service receiver
		if (audioServiceReceiver == null)
			{
		   	//only listen for events while started
	    	IntentFilter intentFilter = new IntentFilter(
	    		"com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED");
	    	intentFilter.addAction(
	    		"com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	intentFilter.addAction(
	    		"com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED");
	    	intentFilter.addAction(
	    		"com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED");
	    	intentFilter.addAction("com.fendanor.ghostsoundsoffline.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioServiceReceiver = new AudioServiceReceiver();
	    	if (audioServiceReceiver != null)
	    		{localBroadcastManager.registerReceiver(
	    			audioServiceReceiver, intentFilter);}
			}
		
		//watch for set ringtone results
		if (setRingtoneReceiver == null)
			{
		   	//only listen for events while started
	    	IntentFilter intentFilter = new IntentFilter(
	    		"com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET");
	    	intentFilter.addAction("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	setRingtoneReceiver = new SetRingtoneReceiver();
	    	if (setRingtoneReceiver != null)
	    		{localBroadcastManager.registerReceiver(
	    			setRingtoneReceiver, intentFilter);}
			}

		//watch for playlist manager
		if (playlistManagerReceiver == null)
			{
	    	IntentFilter intentFilter = new IntentFilter(
	    		"com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	intentFilter.addAction(
	    		"com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	intentFilter.addAction(
	    		"com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	intentFilter.addAction(
	    		"com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	intentFilter.addAction(
	    		"com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistManagerReceiver = new PlaylistManagerReceiver();
	    	if (playlistManagerReceiver != null)
	    		{localBroadcastManager.registerReceiver(
	    			playlistManagerReceiver, intentFilter);}
			}
		
	    }
    
	/** Called when the activity becomes invisible */
    @Override
	protected void onStop()
		{
		//call parent method
		super.onStop();
		
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio533196_PlaylistManager
				.isSavingOrExpanding(this))
			{
    		savePlaylist();
	   		}
		
		//clean up any running tasks
		if (cacheSyncTask != null)
			{
			// The sync task is cancelled so it cannot update the list after the activity stops.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
			}
    		
		//disconnect from service
    	if (serviceBound)
    		{
    		unbindService(playbackConnection);
    		serviceBound = false;
    		// Clearing the request flag lets onStart bind again next time.
    		bindRequested = false;
    		}
	    	
    	//clean up the playback service receiver
		if (audioServiceReceiver != null)
			{
	    	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
			}			

    	//clean up the set ringtone broadcast receiver
		if (setRingtoneReceiver != null)
			{
	    	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	    	setRingtoneReceiver = null;
			}			

    	//clean up the playlist manager receiver
		if (playlistManagerReceiver != null)
			{
	    	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	    	playlistManagerReceiver = null;
			}

		// Views are dropped so later calls look them up again from the current layout.
		trackTitleView = null;
		seekBar = null;
	   	
		stopRefreshAnimation();
		}
    
	@Override
	protected void onToolbarSwatchReady(int darkMutedColor,
		int lightVibrantColor)
		{
		// -1 means no color was found, and the previous toolbar color is kept.
		if (darkMutedColor != -1)
			{toolbarColor = darkMutedColor;}
		}
	
	@Override
	protected void onUserLeaveHint()
		{
		if (audioService != null)
			{
			//stop playing unless we're only changing configuration
			if (!retainingInstance && audioService.isPlaying())
				{
         		//send the stop command to the media player
        		startService(new Intent(audioService.getStopAction(), null, this,
        			audioService.getClass()));
				}
			}
		}

    @Override
	protected void setContentView()
		{setContentView(R.layout.audio_main);}
	}
