/*
 * Runs playlist work on the IntentService worker thread: it loads a stored playlist file, expands
 * the current playlist with string-array resources, and saves a playlist back to a file. Callers
 * start it with intents whose actions share ACTION_PREFIX. Each finished step sends a local
 * broadcast and writes a PlaylistStatus name to private shared preferences, so static helpers such
 * as isBusy can read progress from any context. The loaded or expanded result is kept in a static
 * field, so a later EXPAND or SAVE intent works on whatever the last LOAD or EXPAND produced. A
 * CANCEL intent is handled on the main thread in onStartCommand, which flags the running loader or
 * expander.
 */
package com.zennerel.instrumentalmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio195682_PlaylistManager extends IntentService {

	/*
	 * Action prefix
	 */
	private static final String
	    ACTION_PREFIX = "com.zennerel.instrumentalmusic.Audio195682.PlaylistManager.";

	/*
	 * Incoming actions
	 */
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	/*
	 * Outgoing broadcasts
	 */
	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Like BROADCAST_ERROR, these actions go out only through LocalBroadcastManager, so receivers
	 * must register with it inside this app's process to get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/*
	 * Extras
	 */
	private static final String EXTRA_FILENAME = "com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME";
	/**
	 * Carries a PlaylistStatus constant's name() string, which receivers can turn back into the
	 * enum.
	 */
	private static final String EXTRA_STATUS = "com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * These four extras name string-array resources read by EXPAND; an absent extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zennerel.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns the age check off; when the extra is absent, LOAD falls back to
	 * one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so the playlist outlives a single intent and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	// Set cancelled = true to prevent any further loading/expanding
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last saveStatus value; broadcastError and onDestroy read it instead of
	 * the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio195682_PlaylistManager() {
		super("Audio195682_PlaylistManager");
	}

	/**
	 * Returns a prefix shared by all Audio195682_PlaylistManager actions
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Creates an intent that will tell Audio195682_PlaylistManager to load the playlist from given
	 * file and use all available data, regardless of the data's age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Sets both the action and this class as the explicit component, so only this service
		// receives the intent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio195682_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		/*
		 * Set max age to zero to indicate that there's no time limit
		 */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * Loads the playlist from the given file; returns null if nothing
	 * was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null when the load is cancelled or fails, or when the data is stale; only the
		// FRESH path returns a playlist.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		PlaylistStatus newStatus;
		try {
			/*
			 * Save the start time. Used to determine data age.
			 */
			long now = System.currentTimeMillis();

			/*
			 * Read the stored playlist file
			 */
			loader.load(this, filename);

			/*
			 * If the loader has been cancelled or has finished, return
			 * without loading the playlist.
			 */
			if (loader.isCancelled()) {
				// Returns without changing status; onHandleIntent sees loader.isCancelled() and
				// records CANCELLED_LOADING.
				return playlist;
			}
			// A loader-reported failure is recorded here, because no exception reaches the catch
			// blocks below.
			if (loader.hasFailed()) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			/*
			 * Check stored data for age. If too old, don't bother loading the playlist data.
			 */
			long age = now - loader.timestamp;
			// Example: max age one day (86,400,000 ms) and data written an hour ago gives age
			// 3,600,000, which passes. A timestamp in the future gives a negative age and is
			// treated as stale too.
			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
				// stored data too old
				saveStatus(PlaylistStatus.STALE);
				return null;
			}
			// AudioService is told before onHandleIntent stores the result in currentPlaylist and
			// broadcasts it.
			playlist = loader.toPlaylist(this);
			saveStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			// Caught ahead of IOException because FileNotFoundException is its subclass; a missing
			// file becomes NOT_FOUND instead of ERROR_LOADING.
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Reached only after a load failure; the early cancel return above leaves the status as
		// LOADING.
		saveStatus(newStatus);

		return playlist;
	}

	/**
	 * Returns the loading/expanding/saving status saved by Audio195682_PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is ACTION_PREFIX without its trailing dot, the same name
		// saveStatus writes to.
		SharedPreferences stats = context.getSharedPreferences(ACTION_PREFIX.substring(0,
				ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (stats != null) {
			if (stats.contains("STATUS")) {
				// The default passed to getString is not used in practice, because contains() has
				// already confirmed the key.
				status = PlaylistStatus.valueOf(stats.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that later EXPAND and SAVE intents read.
		currentPlaylist = playlist;
	}

	private void saveStatus(PlaylistStatus newStatus) {

		// Updates the in-memory field first, then persists it with commit(), which writes
		// synchronously, so a readStatus after this returns sees the new value.
		this.status = newStatus;

		SharedPreferences stats = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
			MODE_PRIVATE);
		if (stats != null) {
			SharedPreferences.Editor editor = stats.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}

	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Sends the current status name, so callers must call saveStatus before this to say which
		// failure happened.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// Both early exits record ERROR_SAVING and send no SAVED broadcast.
		if (playlist == null) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		if ((filename == null) || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		/*
		 * Set status, so no cancel calls during save
		 */
		saveStatus(PlaylistStatus.SAVING);

		// Wraps the playlist in a loader to use its save method; the field now points at this
		// loader, but onDestroy leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			// SAVED is recorded only after save returns without an IOException.
			saveStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		// Expanding also counts as loading here.
		return (readStatus == PlaylistStatus.LOADING)
		  || (readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		// Busy means saving or expanding; plain loading is not counted.
		return (readStatus == PlaylistStatus.SAVING)
		  || (readStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed.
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

		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is checked, so a missing name moves the
			// status straight from LOADING to ERROR_LOADING.
			saveStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || "".equals(filename)) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after loading returns. A cancellation takes priority even when a playlist
			// was built, and that playlist is then neither stored nor broadcast.
			if (cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				saveStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (playlist != null) {
				if (playlist != null) {
					/*
					 * Send broadcast
					 */
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers that call getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else {
				/*
				 * playlist == null
				 */
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
				// LOADING when the loader returned early.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);

				return;
			}
		}
		if (ACTION_EXPAND.equals(action)) {
			Playlist playlist;
			// Set up front, so isBusy and isLoading report true for the whole expansion.
			saveStatus(PlaylistStatus.EXPANDING);
			// Takes a local copy, so a setCurrentPlaylist call from another thread cannot swap the
			// source partway through.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = sourcePlaylist.id;
			// An absent extra gives 0, which names no resource, so getStringArray would throw
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null or empty filename turns saving off.
			boolean saveAfterExpanding =
				!(filename == null || "".equals(filename))
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			/*
			 * If cancelled, don't expand
			 */
			if (cancelled) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				playlist = null;
				return;
			} else {
				/*
				 * Expand the playlist by combining it with Resources arrays.
				 */
				if (sourcePlaylist == null) {
					playlist = null;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field, so a CANCEL in onStartCommand or onDestroy can reach it
						// while addTracks runs.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the source metadata, so the built playlist keeps the source's
							// author, artwork, description and date.
							expander.author = sourcePlaylist.author;
							expander.artwork = sourcePlaylist.artwork;
							expander.description = sourcePlaylist.description;
							expander.date = sourcePlaylist.date;
							playlist = expander.addTracks(
									files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
			}

			/*
			 * If cancelled, don't save - report the cancellation and bow out
			 */
			if ((expander != null) && expander.isCancelled()) {
				// Catches a cancel that arrived while tracks were being added; the built playlist
				// is dropped.
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			/*
			 * If expander returns null, report an error and return
			 */
			if (playlist == null) {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			/*
			 * Success
			 */
			saveStatus(PlaylistStatus.EXPANDED);
			// AudioService is notified before currentPlaylist is replaced and the broadcast goes
			// out.
			AudioService.onPlaylistExpanded(playlist);

			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}

			if (saveAfterExpanding) {
				// Runs after the EXPANDED broadcast, so status moves on to SAVING and then to
				// SAVED or ERROR_SAVING.
				savePlaylist(playlist, filename);
			}

			return;
		}
		if (ACTION_SAVE.equals(action)) {
			// If currentPlaylist is null, savePlaylist replaces this with ERROR_SAVING and sends
			// an error broadcast.
			saveStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// The cancel work has already been done in onStartCommand, so nothing is left to do on
			// the worker thread.
			return;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL can reach work that
		// onHandleIntent is already running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Only set to true in this class, so later LOAD intents handled by this instance
				// also end as CANCELLED_LOADING.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		// The superclass queues every intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
