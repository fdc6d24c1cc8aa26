/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names share ACTION_PREFIX. Each
 * step records its PlaylistStatus in the volatile status field and in a private SharedPreferences
 * file, so callers can poll progress with readStatus and its helpers from any ContextWrapper. A
 * load keeps its result in the static currentPlaylist; a later expand reads it, replaces it with
 * the expanded copy and can save it, and a save writes whatever it holds. A cancel intent, handled
 * in onStartCommand, sets the cancelled flag and stops the active loader or expander, and
 * onHandleIntent checks these afterwards to report CANCELLED_* states.
 */
package com.zennerel.instrumentalmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio195660_PlaylistManager extends IntentService
{
	private static final String EXTRA_PREFIX	= "com.zennerel.instrumentalmusic.PlaylistManager.extra.";
	private static final String STATUS_PREFERENCES_FILE	= "com.zennerel.instrumentalmusic.Audio195660.PlaylistManager";
	private static final String ACTION_PREFIX	= "com.zennerel.instrumentalmusic.Audio195660.PlaylistManager.";

	private static final String LOAD_PLAYLIST	= ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_PLAYLIST	= ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_PLAYLIST	= ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_PLAYLIST_PROCESSING	= ACTION_PREFIX + "action.CANCEL";

	private static final String PLAYLIST_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAY_LIST_ERROR	= ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it for the STATUS extra, and
	 * onDestroy reads it to leave a save in progress alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives each service instance: an expand or save intent handled by a later
	 * instance still finds the playlist an earlier load produced.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * assigns these on the worker thread, and the main thread must see the current loader or
	 * expander to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Only ever changed to true, by a cancel intent in onStartCommand; onHandleIntent checks it
	 * after loading and before expanding.
	 */
	private volatile boolean cancelled = false;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	

	public Audio195660_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio195660_PlaylistManager");
	}

	// A max age of 0 disables the staleness check
	static Intent createLoadIntent(Context context, String filename)
	{
		// Targets this service explicitly; passing 0 makes loadPlaylist accept a file of any age,
		// whereas an intent lacking the extra falls back to 24 hours in onHandleIntent.
		Intent intent = new Intent(LOAD_PLAYLIST, null, context, Audio195660_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	// This is called from the worker (background) thread so no UI operations
	private Playlist loadPlaylist(final String filename, final long maxAgeMs)
	{
		Playlist playlist = null;
		
		// Stored in the field rather than a local so a cancel intent or onDestroy can mark this
		// loader CANCELLED while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before loading, so the age is measured from when the request began
				// rather than after a slow read.
				final long nowMs = System.currentTimeMillis();
				loader.load(this, filename);
				
				// If the loader was cancelled or failed, just return immediately
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A failure has recorded ERROR_LOADING above; a cancellation leaves the status at
				// LOADING here, and onHandleIntent then switches it to CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				

				final long thenMs = loader.timestamp;
				final long ageMs = nowMs - thenMs;

				// With maxAgeMs 86400000 (24 h), a file stamped 25 h ago has ageMs 90000000 and is
				// STALE; a timestamp in the future gives a negative age and is stale too. With
				// maxAgeMs 0 neither test runs and the playlist is accepted.
				if (maxAgeMs > 0L && (ageMs < 0L || ageMs > maxAgeMs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// Only this branch yields a non-null playlist; STALE, NOT_FOUND and
					// ERROR_LOADING return null, which onHandleIntent turns into a
					// PLAYLIST_NOT_LOADED broadcast carrying that status.
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Hand the loaded playlist to AudioService
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// A missing file gets its own NOT_FOUND status, separate from read errors, so
				// receivers can tell the cases apart through the STATUS extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status setStatus committed, so any component can check progress without binding to
	 * the service; returns UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = cw.getSharedPreferences(STATUS_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			returnStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
					
		return returnStatus;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus theStatus = readStatus(cw);
		return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus theStatus = readStatus(cw);
		return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist thePlaylist) {
		currentPlaylist = thePlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Fetched once here; every broadcast in this class goes through it, so results reach only
		// receivers registered in this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// Cancel the loader if it's currently active - but not if we're saving
		if (status != PlaylistStatus.SAVING)
		{
			// Skipped while SAVING because savePlaylist reuses the loader field for its write, so
			// the object here would be the saver rather than a load.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		// Cancel an active expander too
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
			
		
		super.onDestroy();
	}


	private void savePlaylist(final Playlist thePlaylist, final String filename)
	{
		// Rejects a null playlist or a null or empty filename with ERROR_SAVING; a save intent
		// sent before any load reaches here with a null currentPlaylist.
		if (thePlaylist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Assigning the saver to the loader field is what lets onDestroy see it during the SAVING
		// state and leave it running.
		loader = new Playlist.PlaylistLoader(thePlaylist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

				// PLAYLIST_SAVED carries only the filename; receivers get the playlist itself
				// through getCurrentPlaylist.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the single worker thread, so intents queue and one load, expand or save runs at
		// a time; a cancel intent also arrives here but matches no branch.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// LOAD
			if (LOAD_PLAYLIST.equals(action))
			{
				// Load playlist
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always supplies 0, which disables the age check.
				final long maxAgeMs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				
				Playlist playlist = null;
				
				// Fails before any loader is created; broadcastError drops a null filename, while
				// an empty one is still attached.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMs);
				
				// Report a cancelled load as an error
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so a receiver calling getCurrentPlaylist sees this
						// playlist; the intent itself carries only the id and filename.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, as
					// set by loadPlaylist.
					broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			
			// EXPAND
			else if (EXPAND_PLAYLIST.equals(action))
			{
				// Expand "this" playlist
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the playlist left by an earlier load or expand; with none, the final else
				// reports ERROR_EXPANDING without a playlist id.
				final Playlist thePlaylist = currentPlaylist;

				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				if (thePlaylist != null)
				{
					playlistId = thePlaylist.id;

					// Each extra names a string-array resource; the four arrays are read and
					// passed to addTracks together.
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A null or empty filename turns saving off.
					final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					
					// A cancel that arrived before expansion starts aborts here, reporting the
					// playlist id so receivers know which playlist was not expanded.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylist.id);
						return;
					}
					else if (thePlaylist != null)
					{
						final Resources resources = getResources() ;
						if (resources != null)
						{
							// Create a playlist expander
							expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.name);
							if (expander != null)
							{
								String[] fileNames = resources.getStringArray(filesResId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypesStr = resources.getStringArray(trackTypesResId);
								
								// Copied onto the expander so the expanded playlist keeps the
								// original's description, artwork, category and language alongside
								// the id and name given to the constructor.
								expander.description = thePlaylist.description;
								expander.artwork = thePlaylist.artwork;
								expander.category = thePlaylist.category;
								expander.language = thePlaylist.language;

								expandedPlaylist = expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypesStr).build();
							}
						}
					}
					
					if (expander != null)
					{
						// Checked after build so a cancel sent while tracks were being added
						// discards the result instead of replacing currentPlaylist.
						if (expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							
							return;
						}
					}
						
					if (expandedPlaylist != null)
					{
						// EXPANDED is recorded before AudioService and receivers are told, and
						// only afterwards may a save move the status on to SAVING and SAVED.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Hand the expanded playlist to AudioService
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers reading getCurrentPlaylist
							// get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs after the broadcast on the same worker thread, so PLAYLIST_EXPANDED
						// is always sent before PLAYLIST_SAVED.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// SAVE
			else if (SAVE_PLAYLIST.equals(action))
			{
				// Save "this" playlist

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand left in currentPlaylist; savePlaylist
				// reports an error if that is null.
				final Playlist thePlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				
				savePlaylist(thePlaylist, filename);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread at once, whereas
			// onHandleIntent would wait behind the very load or expand being cancelled.
			if (Audio195660_PlaylistManager.CANCEL_PLAYLIST_PROCESSING.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which repeats the cancellation for
				// whatever loader or expander is then active.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, but onHandleIntent ignores its action.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Writes with commit, so a readStatus call made right after sees the new value; the write
	 * blocks the caller, which is the worker thread for every call in this class.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// Write the status to shared preferences
		final SharedPreferences preferences = this.getSharedPreferences(STATUS_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends one PLAY_LIST_ERROR broadcast per failure or cancel path; the STATUS extra, set by
	 * setStatus just before each call, tells receivers which case occurred, and FILENAME or
	 * PLAYLIST_ID is attached only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio195660_PlaylistManager.PLAY_LIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
