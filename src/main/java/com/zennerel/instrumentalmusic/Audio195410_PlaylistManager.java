/*
 * An IntentService that loads, expands and saves playlists on its worker thread one intent at a
 * time, reporting each outcome as a local broadcast. Each step also records a status both in a
 * field and in private SharedPreferences, which lets other components poll progress through
 * readStatus, isLoading, isExpanding and isSaving. A static currentPlaylist holds the last loaded
 * or expanded playlist; expand and save act on it, so a load (or setCurrentPlaylist) must come
 * first. Cancel intents are intercepted in onStartCommand on the main thread and set flags that
 * the worker checks after loading or expanding.
 */
package com.zennerel.instrumentalmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zennerel.instrumentalmusic.Playlist.PlaylistExpander;
import com.zennerel.instrumentalmusic.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio195410_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names use this prefix, which getActionPrefix exposes, while the extras
	 * use the separate EXTRA_PREFIX.
	 */
	private static final String PREFIX = "com.zennerel.instrumentalmusic.Audio195410.PlaylistManager.";
	
	private static final String PREFERENCES = "com.zennerel.instrumentalmusic.Audio195410.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = PREFIX +"broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.zennerel.instrumentalmusic.PlaylistManager.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * This is static, so it outlives each service instance, and it is written both by the worker
	 * thread and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set to true, it stays true for the rest of this instance, so any later load or expand
	 * handled by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio195410_PlaylistManager() {
		super("Audio195410_PlaylistManager");
	}

	// Load without any age limit
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio195410_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 overrides the 24-hour default applied in onHandleIntent, and loadPlaylist
		// treats a non-positive age as no limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The loader is kept in a field so that a cancel arriving on the main thread can reach it. The
	 * method returns null on cancellation, failure, staleness, a missing file or an I/O error, and
	 * it sets the matching status in each case except cancellation, which the caller detects
	 * itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// A timestamp in the future gives a negative age, which is treated as stale. For
				// example, a 25-hour-old file has an age of 90,000,000 ms, which exceeds
				// 86,400,000 and gives STALE.
				long age = now - loader.timestamp;
				// Check age.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent sends the PLAYLIST_LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(Audio195410_PlaylistManager.PREFERENCES, 
				Context.MODE_PRIVATE); 
		if (preferences != null && preferences.contains(Audio195410_PlaylistManager.PREF_STATUS)) {
			// The result is UNKNOWN when the key is absent; valueOf throws if the stored string is
			// not a PlaylistStatus name.
			result = PlaylistStatus.valueOf(preferences.getString(Audio195410_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast; an IOException falls through to the same path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * broadcastError reads the field, while other components read the preference. commit writes
	 * synchronously, so pollers see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE); 
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(Audio195410_PlaylistManager.PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is included so receivers can tell which operation failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and also as saving in isSaving, since an expand may be
		// followed by a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish; otherwise a pending or running load is marked
		// cancelled and the expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default to max age of 24 hours
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after loading because cancel requests arrive on
					// another thread, and a cancel takes priority over any result.
					if (this.cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(newIntent);
					} else if (playlist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						newIntent.putExtra(EXTRA_FILENAME, filename);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(newIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist current = currentPlaylist;
				if (current != null) {
					String playlistId = current.id;
					boolean saveAfterExpanding = false;
					// All four resource ids must be supplied, since 0 is not a valid resource id
					// and getStringArray would throw.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty or missing filename disables saving.
					if (filename != null && !"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Warning, if the boolean below is false, we actually expand the playlist
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(current.id, current.name);
							if (expander != null) {
				    			final String[] playlistFiles = res.getStringArray(filesResId);
				    			final String[] playlistTitles = res.getStringArray(titlesResId);
				    			final String[] playlistSubtitles = res.getStringArray(descriptionResId);
				    			final String[] playlistTypes = res.getStringArray(trackTypesResId);
				    			// The playback index, shuffle, repeat and position are copied, so
				    			// the expanded playlist resumes where the current one was.
				    			expander.currentIndex = current.currentIndex;
				    			expander.shuffleMode = current.shuffleMode;
				    			expander.repeatMode = current.repeatMode;
				    			expander.position = current.position;
				    			playlist = expander.addTracks(playlistFiles, 
				    					playlistTitles, playlistSubtitles, playlistTypes)
								.build();
							}
						}
					}
					// A cancel that arrives while the tracks are being added discards the playlist
					// that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(newIntent);
						}
						// The save happens only when the filename was non-empty and the intent
						// requested it, and savePlaylist then sends its own SAVED or ERROR
						// broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						} 
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel is acted on here, before it is queued, so it reaches work already running
			// on the worker thread; the intent is still passed to super, and onHandleIntent
			// ignores it.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
