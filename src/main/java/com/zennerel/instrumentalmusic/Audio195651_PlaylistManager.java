/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Every step writes its status to shared
 * preferences, so any component can poll it through getStatus and the isExpanding, isLoading and
 * isSaving helpers. A load reads a file through Playlist.PlaylistLoader, checks its age and stores
 * the result in the static currentPlaylist. An expand builds a new playlist from that current one
 * plus four string-array resources, replaces currentPlaylist and can then save it. Cancel intents
 * are caught in onStartCommand on the main thread, because onHandleIntent only sees an intent
 * after the queued work before it has finished.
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

/**
 * An {@link IntentService} subclass for loading and expanding playlists in a
 * background thread.
 */
public class Audio195651_PlaylistManager extends IntentService {
	static public final String INTENT_ACTION_LOAD = "com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.action.LOAD";
	static public final String INTENT_ACTION_EXPAND = "com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.action.EXPAND";
	static public final String INTENT_ACTION_SAVE = "com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.action.SAVE";
	static public final String INTENT_ACTION_CANCEL = "com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.action.CANCEL";

	static private final String PREFERENCES_NAME = "com.zennerel.instrumentalmusic.Audio195651.PlaylistManager";
	static private final String PREFERENCES_KEY_STATUS = "STATUS";

	public static final String INTENT_EXTRA_FILENAME = "com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME";
	public static final String INTENT_EXTRA_STATUS = "com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS";
	public static final String INTENT_EXTRA_FILES_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_PLAYLIST_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.zennerel.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product fits in an int, so it does not
	 * overflow before it is widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_BROADCAST_ERROR = "com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.ERROR";
	

	/**
	 * The worker thread and the main thread (onStartCommand, onDestroy) both touch these fields,
	 * which is why they are volatile. The status field mirrors the stored status and is what the
	 * broadcasts report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so the playlist outlives any single service instance within the process. Load and
	 * expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	public Audio195651_PlaylistManager() {
		super("Audio195651_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a stored playlist of any
	 * age is accepted. Load intents without this extra get the one-day default instead.
	 */
	static Intent createLoadIntent(Context c, String playlistFilename) {
		Intent intent = new Intent(INTENT_ACTION_LOAD, null, c,
				Audio195651_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, playlistFilename);
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, failed, cancelled or missing file, with the matching status set. A
	 * cancelled load that did not fail sets no status here, and the caller detects the
	 * cancellation afterwards.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		playlistLoader = loader;
		try {
			if (loader != null) {
				// The time is taken before load, so the load's own duration is not counted in the
				// age.
				long restoredTime = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				boolean failed = loader.isCancelled() || loader.hasFailed();
				if (!failed) {
					// Now check to see if the loaded playlist is fresh enough
					long ageMillis = restoredTime - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the
					// age exceeds the limit and the result is STALE. A negative age, meaning a
					// timestamp in the future, is treated as stale too.
					if (maxAgeMillis > 0L
							&& (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for cancellation and sends its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus last committed and returns UNKNOWN when none is stored.
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (sp != null && sp.contains(PREFERENCES_KEY_STATUS)) {
    		String statusString = sp.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);
    	}
    	return status;
	}

	public static String getPackagePrefix() {
		return "com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast.
	 * broadcastError leaves out a null filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
		// The loader is kept in the field so onDestroy and onStartCommand can see it. onDestroy
		// leaves it alone while the status is SAVING.
		playlistLoader = loader;
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(savedIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Set the state of this service in a place that can be accessed from any
	 * Activity
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory field is set first because broadcastError and the not-loaded broadcast
		// read it. commit() writes synchronously, so a later getStatus from another component sees
		// the new value.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(
						PREFERENCES_KEY_STATUS,
						status.name()).commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers must call setStatus before calling
	 * this.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(INTENT_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			errorIntent.putExtra(INTENT_EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns the currently loaded playlist or null
	 * 
	 * @return the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and it also counts as saving in isSaving below.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is cancelled by setting its state directly, but not while a
		// save is in progress.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so pollers see activity right
				// away.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = 
						intent.getStringExtra(INTENT_EXTRA_FILENAME);
				long maxAgeMillis = 
						intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 
								DEFAULT_MAX_AGE_MILLISECS);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				// loadPlaylist sets playlistLoader, which the cancellation check below then
				// inspects.
				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
				// A cancel flag from onStartCommand, or on either worker, reports
				// CANCELLED_LOADING. This happens even if a playlist was returned, in which case
				// currentPlaylist is left unchanged.
				if (cancelRequested 
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is updated before the broadcast is sent, so receivers
						// can read it through getCurrentPlaylist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(INTENT_EXTRA_FILENAME,
								playlistFilename);
						loadedIntent.putExtra(
								INTENT_EXTRA_PLAYLIST_ID,
								playlist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// The status in this broadcast tells why nothing loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(INTENT_EXTRA_STATUS,
							status.name());
					notLoadedIntent.putExtra(INTENT_EXTRA_FILENAME,
							playlistFilename);
					localBroadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing resource extra gives id 0, which getStringArray rejects by
					// throwing Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(
							INTENT_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = 
							intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					final boolean saveAfterExpanding 
							= playlistFilename != null && !"".equals(playlistFilename)
							&& intent.getBooleanExtra(
							INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// This check catches a cancel that arrived before expansion started.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Now expand it
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before the work begins, so
							// onStartCommand and onDestroy can cancel it. It keeps the current
							// playlist's id and name and copies its description, category, genre
							// and artwork, then adds tracks from the four arrays.
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.name);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = 
										resources.getStringArray(
										descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlistExpander.description = 
										playlist.description;
								playlistExpander.category
										= playlist.category;
								playlistExpander.genre
										= playlist.genre;
								playlistExpander.artwork
										= playlist.artwork;
								expandedPlaylist = playlistExpander.addTracks(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during addTracks or build is reported as CANCELLED_EXPANDING, and
					// any result is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before currentPlaylist is
							// replaced and the broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(
										INTENT_EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(expandedIntent);
							}
							// The save reuses the filename from the expand intent. It only happens
							// when that filename is non-empty and SAVE_AFTER_EXPANDING is true.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, playlistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at the time, which may be null. In that
				// case savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String playlistFilename = 
						intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so it can flag work already running on the worker. The
		// intent is still passed to super, which queues it, and onHandleIntent then ignores it.
		if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
