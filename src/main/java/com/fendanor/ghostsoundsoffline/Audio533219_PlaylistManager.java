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
 * Handles loading and saving of the {@link com.fendanor.ghostsoundsoffline.Playlist Playlist}; and
 * expanding placeholder entries of <code>Playlist</code>s. Background thread.
 *
 *	@see Playlist.
 */
public class Audio533219_PlaylistManager extends IntentService {

	/**
	 * Static so that other components and later intents see the same playlist; it survives this
	 * service being destroyed between intents.
	 */
	private static Playlist currentPlaylist;		// The last loaded or expanded playlist.

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach these while
	 * onHandleIntent works on the background thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by a cancel intent and read by the worker, so a cancel sent mid-load
	 * is seen without waiting for the queue.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in memory for broadcast extras; setStatus also writes it to shared preferences so the
	 * static query methods can read it from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * True while a manager lives in this process; a busy status stored without one was left by a
	 * process that died mid-request.
	 */
	private static volatile boolean running = false;

	public Audio533219_PlaylistManager() {
		super( "Audio533219_PlaylistManager" );
	}

	/**
	 * Creates an intent to load a playlist file.
	 *
	 * @param context Caller.
	 * @param filename Filename of the playlist file to load.
	 * @return configured intent for use by startService().
	 */
	static Intent createLoadIntent( Context context, String filename ) {

		Intent intent = new Intent( Audio533219_PlaylistManager.ACTION_LOAD , null , context , Audio533219_PlaylistManager.class );
		intent.putExtra( Audio533219_PlaylistManager.EXTRA_FILENAME, filename );
		// No max age limit.
		intent.putExtra( Audio533219_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0 );

		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or older than
	 * maxAgeMilliSecs; the status set here says which case applied.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs ) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// The time is taken before reading, so a slow read does not count toward the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load( this, filename );
				if ( !loader.isCancelled() && !loader.isFailed() ) {
					long ageMillis = currentTimeMillis - loader.timestamp;
					// A negative age, meaning the file's timestamp is ahead of the clock, counts
					// as stale unless the check is off. Example: maxAge 86400000 and timestamp
					// 90000000 ms old gives STALE.
					if ( maxAgeMilliSecs <= 0 || ( ageMillis >= 0 && ageMillis <= maxAgeMilliSecs ) ) {
						playlist = loader.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					} else {
						setStatus( PlaylistStatus.STALE );
					}
				}
			}
			catch ( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	// Things other than Audio533219_PlaylistManager need to know about the current playlist.
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Use to determine if the <code>PlaylistManager</code> has been
	 * interrupted while loading or expanding a {@link com.fendanor.ghostsoundsoffline.Playlist Playlist}.
	 *
	 * Note this is a static method to be called by other components.
	 *
	 * @param contextWrapper Caller.
	 * @return True if loading or expanding.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {

		PlaylistStatus savedStatus = readStatus( contextWrapper );

		return ( savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING );
	}

	/**
	 * Use to determine if the {@link com.fendanor.ghostsoundsoffline.Audio533219_PlaylistManager PlaylistManager}
	 * has been interrupted while expanding a {@link com.fendanor.ghostsoundsoffline.Playlist Playlist}.
	 *
	 * Note this is a static method to be called by other components.
	 *
	 * @param contextWrapper Caller.
	 * @return True if expanding.
	 */
	static boolean isExpanding( ContextWrapper contextWrapper ) {

		return ( readStatus( contextWrapper )== PlaylistStatus.EXPANDING );
	}

	/**
	 * Use to determine if the {@link com.fendanor.ghostsoundsoffline.Audio533219_PlaylistManager PlaylistManager}
	 * has been interrupted while saving or expanding a {@link com.fendanor.ghostsoundsoffline.Playlist Playlist}.
	 *
	 * Note this is a static method to be called by other components.
	 *
	 * @param contextWrapper Caller.
	 * @return True if saving or expanding.
	 */
	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {

		PlaylistStatus savedStatus = readStatus( contextWrapper );

		return ( savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING );
	}

	/**
	 * Empty or null filename and null playlist are reported as ERROR_SAVING with a broadcast
	 * rather than thrown.
	 */
	private void savePlaylist( Playlist playlist,  String filename ) {

		if ( playlist == null || filename == null || "".equals( filename ) ) {

			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );

		} else {

			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader == null ) {
			} else {
				try {
					loader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					Intent intent = new Intent();
					intent.setAction( ACTION_PLAYLIST_SAVED );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( intent );
				}
				catch ( IOException e ) {
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}

	/**
	 * Uses commit rather than apply so the status is on disk before the next step; a reader in
	 * another component may poll it right away.
	 */
	private void setStatus( PlaylistStatus playlistStatus ) {

		status = playlistStatus;
		SharedPreferences sharedPrefs = getSharedPreferences( CLASS_NAME, MODE_PRIVATE );
		if ( sharedPrefs != null ) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if ( editor != null ) {
				editor.putString( PREF_STATUS, playlistStatus.name() );
				editor.commit();
			}
		}
	}

	private void broadcastError( String forFilename, String forPlaylistId ) {

		Intent intent = new Intent();
		intent.setAction( ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( forFilename != null ) {
			intent.putExtra( EXTRA_FILENAME, forFilename );
		}
		if ( forPlaylistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, forPlaylistId );
		}
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Returns UNKNOWN when nothing has been saved yet. A stored name that no longer matches an
	 * enum constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {

		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences( CLASS_NAME, MODE_PRIVATE );
		if ( sharedPrefs != null && sharedPrefs.contains( PREF_STATUS ) ) {
			savedStatus = PlaylistStatus.valueOf( sharedPrefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		if ( !running && ( savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING || savedStatus == PlaylistStatus.SAVING ) ) {
			savedStatus = PlaylistStatus.UNKNOWN;
		}

		return savedStatus;
	}

	public static String getActionPrefix() {
		return CLASS_NAME + '.';
	}

	/**
	 * Differs from the package plus class name, so preference files and action strings stay keyed
	 * on this exact text.
	 */
	private static final String CLASS_NAME = "com.fendanor.ghostsoundsoffline.Audio533219.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Must stay below CLASS_NAME because static fields initialise in textual order; moved above
	 * it, the prefix would read "null.".
	 */
	public static final String ACTION_PREFIX = getActionPrefix();
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	@Override
	public void onCreate() 
	{
		super.onCreate();
		running = true;

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {

		// A save is never cancelled here, so a playlist part way through being written is not left
		// cut short.
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isRunning() || loader.isPending() ) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}
		running = false;
		super.onDestroy();
	}

	/**
	 * Interpret and honor the caller's desires, package the output, hand it to the intent and send it off.
	 *
	 * @param intent Describes desired action.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {

		if ( intent != null ) {
			String action = intent.getAction();

			if ( ACTION_LOAD.equals( action ) ) {

				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// The 24 hour default applies only when the extra is missing; createLoadIntent
				// always sends 0, meaning no limit.
				long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 ); // 24 hours default.
				if ( filename == null || "".equals( filename ) ) {

					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );

				} else {
					Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );
					// The cancel flag is checked after loading returns, so a load cancelled from
					// the main thread reports CANCELLED_LOADING even if reading had finished.
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else {
						if ( playlist == null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcastManager.sendBroadcast( broadcastIntent );
						} else {
							// Tell whoever is listening that intent succeeded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( ACTION_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
				}

			} else if ( ACTION_EXPAND.equals( action ) ) {

				setStatus( PlaylistStatus.EXPANDING );

				Playlist playlist = null;
				String playlistId = null;

				// Read once into a local so a concurrent setCurrentPlaylist cannot change the
				// playlist midway through expansion.
				Playlist workingPlaylist = currentPlaylist;
				if ( workingPlaylist == null ) {

					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );

				} else {
					playlistId = workingPlaylist.id;
					// A missing resource ID defaults to 0, and getStringArray throws for 0, so
					// callers must pass all four IDs.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					if ( cancelled ) {

						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );

					} else if ( workingPlaylist != null ) {

						Resources resources = getResources();
						if ( resources != null ) {

							expander = new Playlist.PlaylistExpander( workingPlaylist.id, workingPlaylist.name );
							if ( expander != null ) {

								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );

								// The expander starts from the current playlist's entries;
								// expand then supplies the resource arrays used to expand the
								// placeholders.
								expander.fileDir = workingPlaylist.fileDir;
								expander.titleDir = workingPlaylist.titleDir;
								expander.descriptionDir = workingPlaylist.descriptionDir;
								expander.trackTypeDir = workingPlaylist.trackTypeDir;
								Playlist.PlaylistExpander ready = expander.expand( files, titles, descriptions, trackTypes );
								playlist = ready.build();
							}
						}
					}

					if ( expander != null && expander.isCancelled() ) {
	
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );

					} else if ( playlist == null ) {

						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );

					} else {

						setStatus( PlaylistStatus.EXPANDED );
						playlist.ownerClassName = workingPlaylist.ownerClassName;
						// The service gets the playlist as it was before expansion, while
						// currentPlaylist becomes the expanded result.
						AudioService.onPlaylistExpanded( workingPlaylist );

						if ( playlist != null ) {
							// Tell whoever is listening that intent succeeded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( ACTION_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}

						// Saving follows the EXPANDED broadcast, so listeners hear of the
						// expansion before any save result or save error.
						if ( save ) {
							savePlaylist( playlist, filename );
						}
					}
				}

			} else if ( ACTION_SAVE.equals( action ) ) {

				setStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );

			} else if ( ACTION_CANCEL.equals( action ) ) {

				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Allows others to stop playlist loading or saving.
	 *
	 * @param intent Identifies what to cancel.
	 * @return super.onStartCommand results.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		if ( intent != null ) {

			String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) ) {

				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels any loader or expander still
				// busy or pending.
				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}
}
