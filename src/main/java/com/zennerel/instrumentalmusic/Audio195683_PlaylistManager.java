/*
 * Loads, expands and saves a playlist on request, one intent at a time on IntentService's worker
 * thread, and reports each outcome as a local broadcast. LOAD reads a file through a
 * PlaylistLoader and checks its age. EXPAND adds tracks from four string-array resources to the
 * current playlist through a PlaylistExpander. SAVE writes the current playlist to a file. The
 * playlist in use sits in a static field shared with callers, and each status change is also
 * stored in shared preferences for the static getters. CANCEL is handled in onStartCommand on the
 * main thread, so it reaches a request that is still running.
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

public class Audio195683_PlaylistManager extends IntentService {

	public Audio195683_PlaylistManager() {
		super("Audio195683_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request for the given file. A max age of 0 makes loadPlaylist skip the
	 * staleness check, so any file that loads counts as fresh.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.zennerel.instrumentalmusic.Audio195683.PlaylistManager.action.LOAD", 
				null,
				context,
				Audio195683_PlaylistManager.class);
		intent.putExtra(
				"com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0l);
		return intent;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast from this service goes through this manager, so it only reaches
		// receivers in the same process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL
		// marks the running loader or expander at once instead of waiting its turn in the queue.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.zennerel.instrumentalmusic.Audio195683.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; only a pending or running load is marked
		// cancelled when the service goes away.
		if((status != PlaylistStatus.SAVING) && (loader != null) && 
		   (loader.isPending() || loader.isRunning()) ) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zennerel.instrumentalmusic.Audio195683.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME");
				// Without this extra the limit is one day; createLoadIntent always sends 0, which
				// turns the age check off.
				final long maxAgeMillisecs = 
						intent.getLongExtra(
								"com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY_MILLISECS);
				if((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(
							filename, 
							maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading is still dropped, and ERROR is sent with CANCELLED_LOADING.
					if(cancelled || 
					   ((loader != null) && loader.isCancelled()) ||
					   ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(
								filename,
								null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195683.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before sending, so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME",
									filename);
							broadcastIntent.putExtra(
									"com.zennerel.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME",
								filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(
							filename,
							null);
				}
			} else if("com.zennerel.instrumentalmusic.Audio195683.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the shared static field once, so the whole expansion works on a single
				// snapshot.
				Playlist currentPlaylist = Audio195683_PlaylistManager.currentPlaylist;
				if(currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
					String filename;
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					boolean saveAfterExpanding = false;
					Playlist expanded = null;
					// Each of the four ids defaults to 0 when missing, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist. So the intent
					// must carry all four.
					filesResId = intent.getIntExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME");
					// A null or empty filename turns saving off.
					if((filename != null) && !"".equals(filename)) {
						saveAfterExpanding =
								intent.getBooleanExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
								null,
								currentPlaylist.id);
						return;
					} else if(currentPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							// The expander starts from the current playlist's id and name and
							// copies its title, category, description and tags. Only the tracks
							// come from the resources.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if(expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.title = currentPlaylist.title;
								expander.category = currentPlaylist.category;
								expander.description = currentPlaylist.description;
								expander.tags = currentPlaylist.tags;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
								null,
								currentPlaylistId);
					} else if(expanded != null){
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told first. Then the static field is replaced
						// before the broadcast, so receivers read the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if(expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio195683_PlaylistManager.currentPlaylist = expanded;
							broadcastIntent.putExtra(
									"com.zennerel.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs only after a successful expansion, and only when a non-empty
						// filename came with the intent.
						if(saveAfterExpanding) {
							savePlaylist(
									expanded, 
									filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(
								null,
								currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
							null,
							null);
				}
			} else if("com.zennerel.instrumentalmusic.Audio195683.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at the time. A null playlist or a missing
				// filename ends in ERROR_SAVING.
				savePlaylist(
						currentPlaylist, 
						intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME"));
			} else if("com.zennerel.instrumentalmusic.Audio195683.PlaylistManager.action.CANCEL".equals(action)) {
				// Noop - handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded and is fresh, otherwise null, and records the
	 * reason in the status. The loader is kept in a field so CANCEL and onDestroy can reach it.
	 * Example: now=1,000,000, timestamp=900,000 gives age 100,000, which is below one day
	 * (86,400,000), so the playlist is FRESH.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The current time is taken before load, so time spent reading the file does not
				// add to the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A negative age, from a timestamp later than now, counts as stale the same as
					// an old file.
					if ((maxAgeMillisecs > 0) &&
							((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(
			Playlist playlist,
			String filename) {
		if((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(
					filename,
					null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save goes through the loader field as well. onDestroy skips cancelling it while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195683.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME",
							filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(
							filename,
							null);
				}
			}
		}
	}
	
	/**
	 * Sends ERROR with the current status name. The filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(
			String filename, 
			String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195683.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences(
						"com.zennerel.instrumentalmusic.Audio195683.PlaylistManager", 
						MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the last stored status and returns UNKNOWN if none was ever stored. A stored name that
	 * matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(
						"com.zennerel.instrumentalmusic.Audio195683.PlaylistManager", 
						MODE_PRIVATE);
		if ((prefs != null) &&
				prefs.contains("STATUS") ) {
			status = PlaylistStatus.valueOf(
					prefs.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here.
		return (status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The LOAD, EXPAND, SAVE and CANCEL actions and the broadcast actions all start with this
	 * string. The extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.zennerel.instrumentalmusic.Audio195683.PlaylistManager.";
	}

	/**
	 * 24*60*60*1000 = 86,400,000, which fits in an int before it is widened to long.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static, so it outlives any single service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because the main thread (onStartCommand, onDestroy) reads and writes them
	 * while the worker thread runs onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager localBroadcastManager;

	
}
