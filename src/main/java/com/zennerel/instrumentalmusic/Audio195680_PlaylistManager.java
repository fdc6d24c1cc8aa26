/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, and reports each
 * outcome as a local broadcast. Every state change goes through setStatus, which keeps it in a
 * field and also in shared preferences, so the static helpers can read it from any context. A
 * loaded or expanded playlist is held in the static currentPlaylist, which the expand and save
 * actions work on, so a load or setCurrentPlaylist must come first. Cancel requests are handled in
 * onStartCommand on the main thread by flagging the loader, the expander and the cancelled field,
 * which the worker checks after its work.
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

public class Audio195680_PlaylistManager extends IntentService {
	// Actions
	private static final String ACTION_PREFIX = "com.zennerel.instrumentalmusic.Audio195680.PlaylistManager.";
	private static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// Extras
	private static final String EXTRA_PLAYLIST_FILENAME = "com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MAX_AGE = "com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_STATUS = "com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_SAVE_AFTER = "com.zennerel.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_TITLES_RES = "com.zennerel.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_FILES_RES = "com.zennerel.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESC_RES = "com.zennerel.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES = "com.zennerel.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Preferences
	private static final String PREFS_NAME = "com.zennerel.instrumentalmusic.Audio195680.PlaylistManager";
	/**
	 * Holds a PlaylistStatus name, which readStatus parses back with valueOf.
	 */
	private static final String PREF_PLAYLIST_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives any one instance of the service, which stops itself when
	 * its queue empties.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel it is never cleared in this instance, so later loads or expands queued
	 * to the same instance also end as cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * One day is 86,400,000 ms, the max age used when a load intent has no max-age extra.
	 */
	private static final int MILLISECONDS_IN_DAY = (24 * 60 * 60 * 1000);

	public Audio195680_PlaylistManager() {
		super("Audio195680_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD);
		intent.setClass(context, Audio195680_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist was stale, missing, failed to read or was cancelled. Only
	 * STALE, FRESH, NOT_FOUND and ERROR_LOADING are stored here, so after a cancel the status
	 * stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long playlistMaxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, and elapsed is now minus the file's timestamp.
				// With a max age of 86,400,000 and a timestamp 90,000,000 ms old, the result is
				// STALE. A timestamp in the future gives a negative elapsed time, which also
				// counts as STALE.
				long nowMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// neither cancelled nor failed
					long elapsedMilliseconds = (nowMilliseconds - loader
							.timestamp);
					if (playlistMaxAge > 0) {
						// check if loaded playlist is too old
						if ((elapsedMilliseconds < 0)
								|| (elapsedMilliseconds > playlistMaxAge)) {
							// we loaded an old playlist
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// pass the loaded playlist on to AudioService
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// playlist file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// some other error occurred.  Let the caller know what
				// went wrong.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREF_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(
					PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success it sends the SAVED broadcast and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field. While status is SAVING, onDestroy leaves this
			// loader alone, so a save is not cut off.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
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
	 * commit writes synchronously, so a readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		// broadcast the current status as an error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which kind of failure this is. The filename and id
		// extras are added only when they are non-null.
		broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both checks read the persisted status, so they work from any context without an instance of
	 * the service. EXPANDING counts as loading and also as busy.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay within this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is cancelled by setting its state field directly, unless a
		// save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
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
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty filename goes
				// LOADING then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent
						.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				final long playlistMaxAge = intent.getLongExtra(
						EXTRA_PLAYLIST_MAX_AGE, MILLISECONDS_IN_DAY);
				if ((playlistFilename != null) && (!"".equals(playlistFilename))) {
					Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAge);
					// Cancellation is checked only after loadPlaylist returns. A cancel that
					// arrives during the load discards the result, stores CANCELLED_LOADING and
					// leaves currentPlaylist unchanged. An expander cancelled earlier in this
					// instance also counts as a cancel.
					if ((!cancelled)
							&& ((loader == null) || (!loader
									.isCancelled()))
							&& ((expander == null) || (!expander.isCancelled()))) {
						// the loader is not currently cancelled, and the expander is not currently cancelled
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful load that was not
								// cancelled.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// send intent if unable to load
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist stored, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on currentPlaylist. With none set, the result is ERROR_EXPANDING
				// with neither filename nor id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistID = playlist.id;
					Resources resources = null;
					// All four array IDs should be supplied; 0 is what a missing extra gives.
					final int titlesResID = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES, 0);
					final int filesResID = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_PLAYLIST_DESC_RES, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES, 0);
					final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// saveAfter is false for a null or empty filename.
					final boolean saveAfter = ((filename == null || "".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER, false));
					Playlist expandedPlaylist = null;
					// Checked before any work, so a cancel from an earlier intent in this instance
					// skips the expander entirely.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ((resources = getResources()) != null) {
						// The expander copies the metadata of the current playlist. Its tracks
						// come from four parallel string arrays, passed to addTracks as filenames,
						// titles, descriptions, trackTypes, an order that differs from the order
						// they are read in.
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
						if (expander != null) {
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] filenames = resources.getStringArray(filesResID);
							final String[] descriptions = resources.getStringArray(descriptionsResID);
							final String[] trackTypes = resources.getStringArray(trackTypesResID);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.source = playlist.source;
							expandedPlaylist = expander.addTracks(
									filenames, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel that arrives during addTracks() is detected here, so the expanded
					// result is thrown away.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast goes out and before
							// currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, so receivers see that
							// broadcast first, then a SAVED or an error broadcast.
							if (saveAfter) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				// SAVING is stored before savePlaylist validates its inputs, so it shows even when
				// the save fails at once.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent startIntent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so a cancel
		// reaches a worker that is busy. The CANCEL intent is still passed to super and queued,
		// and onHandleIntent does nothing with it. stopSelf leads to onDestroy, which cancels any
		// pending loader or expander again.
		if (startIntent != null) {
			final String action = startIntent.getAction();
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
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
		return super.onStartCommand(startIntent, flags, startId);
	}
}
