/*
 * Runs playlist work on a background worker thread: it loads a playlist file, expands the current
 * playlist with tracks from string-array resources, and saves the current playlist, reporting each
 * outcome as a local broadcast. Each step writes a status name to shared preferences, so other
 * components can use the static helpers to check whether loading, expanding or saving is in
 * progress without binding to the service. A successful load or expand replaces the static current
 * playlist and notifies AudioService; expand and save both start from that playlist, so a load has
 * to succeed first. Cancel requests skip the work queue: they set a flag and mark the active
 * loader or expander as cancelled.
 */
package com.zennerel.instrumentalmusic;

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
 * Loads, expands and saves playlists in the background and reports the outcome through local broadcasts.
 *
 * @see IntentService
 */
public class Audio195681_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every broadcast in this class goes through it, so it needs onCreate to have
	 * run.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value written to preferences; volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save, and kept in a field so onStartCommand and onDestroy can
	 * mark the running operation as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request in onStartCommand; the load and expand handlers check it.
	 */
	private volatile boolean cancelled;
	//==================================================================================================================
	private static final String PLAYLIST_MANAGER_INTENT_PREFIX = "com.zennerel.instrumentalmusic.Audio195681.PlaylistManager.";
	/**
	 * Broadcast actions use the action prefix with "broadcast." appended, so they never equal a
	 * request action.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST_INTENT_PREFIX = PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.";
	public static final String ACTION_LOAD_PLAYLIST = PLAYLIST_MANAGER_INTENT_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = PLAYLIST_MANAGER_INTENT_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = PLAYLIST_MANAGER_INTENT_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_WORK = PLAYLIST_MANAGER_INTENT_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_HAS_BEEN_LOADED =PLAYLIST_MANAGER_BROADCAST_INTENT_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_HAS_BEEN_SAVED = PLAYLIST_MANAGER_BROADCAST_INTENT_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_HAS_BEEN_EXPANDED = PLAYLIST_MANAGER_BROADCAST_INTENT_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_INTENT_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_HAS_NOT_BEEN_LOADED = PLAYLIST_MANAGER_BROADCAST_INTENT_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * extras
	 */
	public static final String EXTRA_STATUS = "com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS";
	/**
	 * Carries playlist.id on loaded, expanded and error broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME";
	/**
	 * A long in milliseconds; a value of zero or less turns off the age check, and onHandleIntent
	 * uses one day when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * This and the next three extras are ids of parallel string-array resources read during
	 * expansion; each defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =  "com.zennerel.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when a non-empty file name is sent as well.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zennerel.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	/* package */static final String PREFS = "com.zennerel.instrumentalmusic.Audio195681.PlaylistManager";


	/**
	 * Preference key that holds PlaylistStatus.name().
	 */
	private static final String KEY_PLAYLIST_STATUS = "STATUS";
	/* package */static final int MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
	

	/**
	 * Static, so it outlives a single service instance. Set by a successful load or expand and by
	 * setCurrentPlaylist; expand and save read it.
	 */
	private static Playlist currentPlaylist;
	// ========================================================================================
	public Audio195681_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio195681_PlaylistManager");
	}
	//=============================================================================================================
	static Intent newLoadIntent(final Context context, final String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio195681_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 turns off the staleness check, so the file is accepted whatever its
		// age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the playlist from the given file; returns null if it could not be read, was cancelled
	 * or is older than maxAgeMillisecs (when that is positive).
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
	{
		// Stored in the field before loading so that a cancel request arriving meanwhile can reach
		// this loader.
		loader = new Playlist.PlaylistLoader();

		Playlist playlist;
		if( this.loader == null )
		{
			playlist = null;
		}
		else
		{
			try
			{
				// The time is taken before the load, so the age is measured from the moment
				// loading began.
				final long nowMillisecs = System.currentTimeMillis();
				this.loader.load( this, fileName );
				if( this.loader.isCancelled() || this.loader.hasFailed() )
				{
					// A cancelled load writes no status here; onHandleIntent sees the cancelled
					// loader and records CANCELLED_LOADING.
					if( this.loader.hasFailed() ) this.writeStatus( PlaylistStatus.ERROR_LOADING );
					playlist = null;
				}
				else
				{
					// Example: a file stamped two days ago with a one-day limit gives 172,800,000
					// > 86,400,000, so the result is STALE. A negative age (timestamp in the
					// future) is also treated as stale when a limit is set.
					final long fileAgeMillisecs = nowMillisecs - this.loader.timestamp;
					if( maxAgeMillisecs > 0 && ( fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs ) )
					{
						writeStatus( PlaylistStatus.STALE );
						playlist = null;
					}
					else
					{
						// The status becomes FRESH only after conversion succeeds, and
						// AudioService is told before the loaded broadcast goes out.
						playlist = this.loader.toPlaylist( this );
						this.writeStatus( PlaylistStatus.FRESH );
						// let AudioService know about the playlist that has just been loaded
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch( FileNotFoundException fnf )
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND instead of ERROR_LOADING.
				this.writeStatus( PlaylistStatus.NOT_FOUND );
				playlist = null;
			}
			catch( IOException io )
			{
				io.printStackTrace();
				this.writeStatus( PlaylistStatus.ERROR_LOADING );
				playlist = null;
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus( final ContextWrapper contextWrapper  )
	{
		// read the last stored status from the shared preferences
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		// Works from any ContextWrapper, so callers need no service instance.
		SharedPreferences settings = contextWrapper.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
		if( settings != null && settings.contains( KEY_PLAYLIST_STATUS ) )
		{
			// writeStatus stores enum names, so valueOf maps the stored string back to the same
			// constant.
			final String statusString = settings.getString( KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name() );
			readStatus = PlaylistStatus.valueOf( statusString );
		}
		return readStatus;
	}
	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER_INTENT_PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	private void savePlaylist( final Playlist playlist, final String fileName )
	{
		// Missing playlist or empty file name: records ERROR_SAVING and sends an error broadcast
		// whose extras include the file name only if it is non-null.
		if( playlist == null || fileName == null || "".equals(fileName) )
		{
			this.writeStatus( PlaylistStatus.ERROR_SAVING );
			this.broadcastError(fileName, null);

		}
		else
		{
			writeStatus( PlaylistStatus.SAVING );
			// The loader is reused here as the writer. Because the status is SAVING, onDestroy
			// leaves it alone.
			this.loader = new Playlist.PlaylistLoader( playlist );
			if( this.loader == null )
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this, fileName);
					// the status is set to saved only once the file has been written
					writeStatus( PlaylistStatus.SAVED );
					// The saved broadcast carries only the file name, not the playlist id.
					final Intent intent = new Intent();
					intent.setAction( BROADCAST_PLAYLIST_HAS_BEEN_SAVED );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( EXTRA_FILENAME, fileName );
					broadcaster.sendBroadcast( intent );  
				}
				catch( IOException ioex )
				{
					ioex.printStackTrace();
					writeStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Both the field and the preference are updated. commit() writes synchronously, so static
	 * readers see the new status once this returns.
	 */
	private void writeStatus( PlaylistStatus newStatus )
	{
		this.status = newStatus;
		// store the status in the shared prefs
		SharedPreferences settings = getSharedPreferences( PREFS, MODE_PRIVATE );
		if( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null )
			{
				editor.putString(KEY_PLAYLIST_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	//=============================================================================================$
	private void broadcastError(final String fileName, final String playlistId)
	{
		// broadcast of the status
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The reason comes from the current status, so callers call writeStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if( fileName != null )
			intent.putExtra(EXTRA_FILENAME, fileName);
		if( playlistId != null )
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static boolean isExpanding( final ContextWrapper contextWrapper )
	{
		// Reads the persisted status; this state is shared through preferences, not through the
		// instance field.
		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding( final ContextWrapper contextWrapper )
	{
		final PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding( final ContextWrapper contextWrapper )
	{
		final PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	// ========================================================================================
	// IntentService
	// ========================================================================================
	@Override
	public void onCreate()
	{
		super.onCreate();
		// results are sent as local broadcasts within the app
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; otherwise a pending or running load is marked
		// CANCELLED by setting its state directly.
		if( status != PlaylistStatus.SAVING )
		{
			if( this.loader != null && (this.loader.isPending() || this.loader.isRunning() ) )
			{
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if( this.expander != null && (this.expander.isPending() || this.expander.isRunning() ) ) this.expander.cancel();

		super.onDestroy();
	}

	// ========================================================================================
	// IntentService
	// ========================================================================================
	@Override
	protected void onHandleIntent( final Intent intent )
	{
		// Null intents and unknown actions, including ACTION_CANCEL_WORK passed on by
		// onStartCommand, fall through with no effect.
		if( intent != null )
		{
			final String action = intent.getAction();
			if(ACTION_LOAD_PLAYLIST.equals(action)) 
			{
				writeStatus( PlaylistStatus.LOADING );
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is one day; newLoadIntent sends 0 to turn
				// the limit off.
				final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if( fileName == null || "".equals(fileName) )
				{
					writeStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError(fileName, null);
				}
				else
				{
					final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that loaded but was
					// cancelled is still reported as CANCELLED_LOADING. The check also counts an
					// expander left cancelled from an earlier request.
					if( cancelled || (this.loader!= null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()) )
					{
						writeStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError(fileName, null);
					}
					else
					{
						if( playlist == null )
						{	
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_HAS_NOT_BEEN_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The status shows why nothing was loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
							broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
							broadcaster.sendBroadcast( broadcastIntent );
						}
						else
						{
							if( playlist != null )
							{	
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( BROADCAST_PLAYLIST_HAS_BEEN_LOADED );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// The current playlist is replaced before broadcasting, so
								// receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra( EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast( broadcastIntent );
							}
						}
					}
				}
			}
			else if(ACTION_EXPAND_PLAYLIST.equals(action))
			{
				writeStatus( PlaylistStatus.EXPANDING );
				// Copied once so that a concurrent setCurrentPlaylist cannot change the source
				// partway through expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if( sourcePlaylist == null )
				{
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String fileName = intent.getStringExtra( EXTRA_FILENAME);
					// saving needs a file name and an explicit request
					final boolean saveAfterExpanding = fileName != null && !"".equals(fileName) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false);

					final Playlist playlist;
					if(cancelled)
					{
						writeStatus( PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						playlist = null;
						// Returns right away, so no expanded broadcast or save follows.
						return;
					}
					else
					{
						if( sourcePlaylist == null )
						{
							playlist = null;
						}
						else
						{
							final Resources res = this.getResources();
							if( res != null )
							{
								// The expanded playlist keeps the source id and name; title,
								// artist, description and genre are copied next.
								this.expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.name );
								if( this.expander == null )
								{
									playlist = null;
								}
								else
								{
									// All four arrays are read by index together; callers must
									// supply valid resource ids for each.
									String[] files = res.getStringArray( filesResId );
									String[] titles = res.getStringArray( titlesResId );
									String[] descriptions = res.getStringArray( descriptionsResId );
									String[] trackTypes = res.getStringArray( trackTypesResId );


									this.expander.title = sourcePlaylist.title;
									this.expander.artist = sourcePlaylist.artist;
									this.expander.description = sourcePlaylist.description;
									this.expander.genre = sourcePlaylist.genre;

									// Tracks are added from the four parallel arrays, and build()
									// produces a new playlist; the source is not changed here.
									playlist = this.expander.addTracks( files, titles, descriptions, trackTypes ).build();
								}
							}
							else
							{
								playlist = null;
							}
						}
					}
					// Cancellation during building is checked afterwards and takes priority over a
					// built result.
					if( this.expander != null && this.expander.isCancelled() )
					{
						writeStatus( PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if( playlist == null )
						{	
							writeStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							writeStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast and before any save.
							AudioService.onPlaylistExpanded(playlist);
							if( playlist != null )
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( BROADCAST_PLAYLIST_HAS_BEEN_EXPANDED );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// Becoming current means a later ACTION_SAVE_PLAYLIST writes the
								// expanded list.
								currentPlaylist = playlist;
								broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
								broadcaster.sendBroadcast( broadcastIntent );	
							}
							if( saveAfterExpanding )
							{
								// Runs in the same request, after the expanded broadcast; the
								// status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
								savePlaylist( playlist, fileName );	
							}
						}
					}
				}
			}
			else if(ACTION_SAVE_PLAYLIST.equals(action))
			{
				writeStatus( PlaylistStatus.SAVING );
				// savePlaylist checks the file name, so a missing extra becomes ERROR_SAVING.
				this.savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME) );
			}
		}
	}

	//=============================================================================================================
	@Override
	public int onStartCommand(Intent intent, final int flags, int startId)
	{
		// cancel requests are handled right away instead of waiting in the work queue
		if( intent != null && ACTION_CANCEL_WORK.equals(intent.getAction()) )
		{
			// Runs on the main thread while the worker may be busy; the volatile fields make these
			// writes visible to the worker.
			this.cancelled = true;
			if( this.loader != null ) this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if( this.expander != null ) expander.cancel();
			this.stopSelf();
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	// ========================================================================================
}
