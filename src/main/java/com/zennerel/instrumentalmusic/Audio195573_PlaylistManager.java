/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. A CANCEL intent is caught in onStartCommand before
 * it is queued, and it flags the running loader or expander. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, which the static query methods read from
 * other components. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * later read, and outcomes go out as local broadcasts.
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
 * An {@link IntentService} that loads, expands and saves playlists in the background.
 * <p>
 * Progress is kept in shared preferences and results are sent as local broadcasts.
 */
public class Audio195573_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance of the service. It is set by a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and it is the input of EXPAND and SAVE. It is null until one of those
	 * sets it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last value persisted by setStatus. The ERROR and NOT_LOADED broadcasts send its
	 * name, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent on the main thread and read on the worker thread, hence
	 * volatile. Nothing in this class resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader of the latest load or save, so that CANCEL and onDestroy can reach it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio195573_PlaylistManager() {
		super("Audio195573_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(
				"com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.action.LOAD",
				null,
				context,
				Audio195573_PlaylistManager.class);
		intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * setStatus and getStatus strip the trailing dot from this prefix to form their shared
	 * preferences name.
	 */
	public static String getActionPrefix() {
		return "com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.";
	}

	/**
	 * Returns a playlist only when the loader was neither cancelled nor failed and the data is
	 * fresh enough. Otherwise it returns null with the status set, except on cancel, where
	 * onHandleIntent sets the status.
	 */
	private Playlist loadPlaylist(String playlistFile, long roughAgeLimitMillis) {		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when loading
				// began.
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, playlistFile);
				if (loader.isCancelled()) {
					// Loading has been cancelled.
				} else if (loader.hasFailed()) {
					// The loader has failed.
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// With the one-day default limit of 86,400,000 ms and a timestamp two days
					// before the start, the age is 172,800,000, so the playlist is STALE. A
					// timestamp later than the start gives a negative age, which is also stale. A
					// limit of 0 or less skips the check.
					long estimatedAge = loadStartTime - loader.timestamp;
					if (roughAgeLimitMillis > 0 && 
							(estimatedAge < 0 || estimatedAge > roughAgeLimitMillis)) {
						// This playlist has expired.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so receivers can tell it from other read
				// errors through the STATUS extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the same preferences that setStatus writes, so any component with a context can query
	 * progress. It returns UNKNOWN when nothing is stored yet. valueOf throws if the stored string
	 * is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp=contextWrapper.getSharedPreferences(Audio195573_PlaylistManager
				.getActionPrefix()
				.substring(0, Audio195573_PlaylistManager.getActionPrefix().length()-1),
				Context.MODE_PRIVATE);
		
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	
	}



	static void setCurrentPlaylist(Playlist playlist) {
		Audio195573_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Callers must call setStatus first, because the current status name is the main payload. The
	 * file name and id extras are added only when they are non-null.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS", this.status.name());
		
		if (playlistFile != null) {
			broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", playlistFile);	
		}		
		if (playlistId != null) {
			broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (loader != null) {
			if (this.status != PlaylistStatus.SAVING &&
					(loader.isPending() || loader.isRunning())) {
			    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override 
	public void onCreate() {
		super.onCreate();
		// Every broadcast in onHandleIntent uses this manager, and IntentService calls onCreate
		// before it handles any intent.
		broadcastManager = LocalBroadcastManager.getInstance(Audio195573_PlaylistManager.this);
	}
	
	/**
	 * A null playlist or blank name fails at once with ERROR_SAVING. Otherwise the playlist is
	 * wrapped in a new loader, which is stored in the field so onDestroy leaves it alone while the
	 * status is SAVING. On success the status becomes SAVED and PLAYLIST_SAVED is broadcast.
	 */
	private void savePlaylist(Playlist playListToSave, String playlistFile) {
		if (playListToSave == null || playlistFile == null || "".equals(playlistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playListToSave);
		if (loader != null) {
			try {
				loader.save(Audio195573_PlaylistManager.this, playlistFile);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFile, null);
				return;
			}
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", playlistFile);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFile = intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME");				
				
				// 1000*60*60*24 is 86,400,000 ms, one day, used only when the extra is absent;
				// createLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
				
				// A blank name fails before any loader is created.
				if (playlistFile == null || "".equals(playlistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
					return;			
				}
				Playlist playlist = loadPlaylist(playlistFile, maxAge);
				// Cancellation wins over any result. The check covers both the CANCEL flag and a
				// loader that reports itself cancelled, which loadPlaylist left without a status.
				if (cancelled || ((loader != null) && (loader.isCancelled())) ||
						((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
				if (playlist != null) {
					
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							Audio195573_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", playlistFile);
							broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							return;
						}
					
				} else {
					
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist, since the cancelled case has already returned.
					broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", playlistFile);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				
			} else if ("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playListToExpand = null;
			
				// EXPAND works on whatever LOAD or setCurrentPlaylist left. Without one it fails
				// with ERROR_EXPANDING and no extras.
				playListToExpand = Audio195573_PlaylistManager.currentPlaylist;
				
				if (playListToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The id is kept so that the error broadcasts after expansion still name the
				// source playlist.
				String idOfPlaylistToExpand = playListToExpand.id;
				
				// Each resource id defaults to 0 when absent. The four arrays are passed to
				// addTracks together.
				int playlistFilesResId = intent.getIntExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID", 0);
				int playlistTitlesResId = intent.getIntExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
				int playlistDescsResId = intent.getIntExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int playlistTrackTypesResId= intent.getIntExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String savedPlaylistFilename = intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME");
				// A null or empty file name turns saving off.
				boolean saveAfter =  (savedPlaylistFilename != null && !"".equals(savedPlaylistFilename) && 
						intent.getBooleanExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				Playlist expandedPlaylist = null;
				
				// This catches a CANCEL that arrived before any resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playListToExpand.id);
					return;
				} else if (playListToExpand != null) {
					Resources res = getResources();
					
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playListToExpand.id, playListToExpand.name);
						if (expander != null) {
							String[] filenames = res.getStringArray(playlistFilesResId);
							String[] titles = res.getStringArray(playlistTitlesResId);
							String[] descriptions = res.getStringArray(playlistDescsResId);  
							String[] trackTypes = res.getStringArray(playlistTrackTypesResId);
							// Metadata is copied from the source, so the expanded playlist keeps
							// its title, category, description and version.
							expander.title = playListToExpand.title;
							expander.category = playListToExpand.category;
							expander.description = playListToExpand.description;
							expander.version = playListToExpand.version;
							expandedPlaylist = expander
									.addTracks(filenames, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// An expander cancelled during the build reports CANCELLED_EXPANDING even if build
				// returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, idOfPlaylistToExpand);					
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// As in LOAD, this is stored before the broadcast so receivers read the
						// expanded playlist.
						Audio195573_PlaylistManager.currentPlaylist= expandedPlaylist;
						broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs after the EXPANDED broadcast, so the final status becomes
					// SAVED or ERROR_SAVING instead of EXPANDED.
					if (saveAfter) {
						savePlaylist(expandedPlaylist, savedPlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, idOfPlaylistToExpand);
					return;
				}
				
			} else if ("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE always writes the shared current playlist. savePlaylist sets SAVING again
				// or ERROR_SAVING.
				Playlist playListToSave = Audio195573_PlaylistManager.currentPlaylist;
				String playlistFile  = intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME");
				savePlaylist(playListToSave, playlistFile);
				
				
			} 
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, before it is queued, so a CANCEL
		// takes effect while an earlier intent is still being handled. The CANCEL intent is still
		// passed to super and later reaches onHandleIntent, which matches none of its actions.
		if (intent != null &&
				"com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * commit writes synchronously, so the new status is already stored when this returns and
	 * getStatus in other components sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp=getSharedPreferences(Audio195573_PlaylistManager
				.getActionPrefix()
				.substring(0, Audio195573_PlaylistManager.getActionPrefix().length()-1),
				Context.MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {	
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component and reflect the last setStatus even after this instance has ended.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * May be null when no load, expand or setCurrentPlaylist has stored a playlist yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
