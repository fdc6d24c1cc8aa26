/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, can reject the file by age, and keeps the result in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources and can then save it, while a save writes currentPlaylist to a file. Each step records
 * a PlaylistStatus in the status field and in shared preferences, so other components can poll it
 * through the static query methods. Cancel requests are handled in onStartCommand on the main
 * thread, ahead of the queue.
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

/*
 * An IntentService that loads, expands and saves playlists in the background,
 * reporting the results through local broadcasts.
 */
public class Audio195644_PlaylistManager extends IntentService {

	// Playlist operations, currently loading, and most recently loaded or saved.
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; load and expand both replace it, and save writes
	 * it.
	 */
	private static Playlist currentPlaylist;

	// Set to true to cancel pending operation(s).
	private volatile boolean cancelled;

	/**
	 * Action names and broadcast names are built from this string; with its trailing dot removed
	 * it also names the preferences file that holds the status.
	 */
	private static final String prefix = "com.zennerel.instrumentalmusic.Audio195644.PlaylistManager.";
	private static final String ACTION_LOAD = prefix + "action.LOAD";
	private static final String ACTION_SAVE = prefix + "action.SAVE";
	private static final String ACTION_EXPAND = prefix + "action.EXPAND";
	private static final String ACTION_CANCEL = prefix + "action.CANCEL";

	/**
	 * Extra keys use this base string, which differs from the action prefix, so senders and
	 * receivers must use these constants rather than rebuilding keys from prefix.
	 */
	private static final String extraPrefix = "com.zennerel.instrumentalmusic.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = extraPrefix + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";

	// Broadcast actions the UI can listen for, to respond to playlist events.
	private static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile; it is
	 * the value that broadcastError and the not-loaded broadcast report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// LocalBroadcastManager to send notifications back to this application.
	private LocalBroadcastManager broadcastManager;

	public Audio195644_PlaylistManager() {
		super("Audio195644_PlaylistManager");
	}

	/*
	 * Create and return an Intent to launch loading of a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component makes the intent reach this service; it is passed to
		// startService.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio195644_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so any existing file is
		// accepted; without this extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * Load a playlist file; return the playlist, or null if the file is missing,
	 * too old, the load was cancelled, or any error occurs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				long begin = System.currentTimeMillis();
				// Replaces the loader field first, so a cancel arriving on the main thread marks
				// this load through onStartCommand.
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Age is measured from when the load began; for example, begin 10,000 and
				// timestamp 4,000 give age 6,000, which is stale under a 5,000 ms limit; a
				// negative age means the file is dated in the future, and that also counts as
				// stale.
				long age = begin - loader.timestamp;

				// Treat the file as stale if it is older than the maximum age.
				if (maxAgeMSecs > 0 && (age < 0 || age > maxAgeMSecs)) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				ret = loader.toPlaylist(this);

				updateStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED to the UI.
				AudioService.onPlaylistLoaded(ret);
			} catch (FileNotFoundException e) {
				// A missing file is its own status, so the not-loaded broadcast can tell it apart
				// from a read error.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// Uses the same preferences name and "STATUS" key that updateStatus writes, which lets
		// code outside the service read the worker's progress.
		SharedPreferences prefs = context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	public static String getPrefix() {
		return prefix;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * Save a playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		// A null playlist, null filename or empty filename skips the write and goes straight to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// The loader is rebuilt around the playlist to write it; since this replaces the
			// loader field, onDestroy checks for SAVING before it marks the loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);

					// Broadcast the saved filename to the main UI.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					// Sent only after SAVED is recorded, so a receiver that polls the status sees
					// the finished state.
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
		} else {
			error = true;
		}
		if (error) {
			updateStatus(PlaylistStatus.ERROR_SAVING);

			// Broadcast the error to the main UI.
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the new status is stored before the worker sends the
	 * broadcast that follows.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the failure status before calling; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status and not the instance field, so they work with no
	 * running service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return Audio195644_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio195644_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio195644_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a LocalBroadcastManager for playlist loading/saving/expanding notifications.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone; any other pending or running load is marked cancelled,
		// so its results are not reported after the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
				// LOADING is stored before anything else, so isLoadingOrExpanding is true for the
				// whole load.
				updateStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					// After the load, the result is reported only if the cancelled flag, the
					// loader and the expander all show no cancellation; otherwise the load ends as
					// CANCELLED_LOADING.
					Playlist result = loadPlaylist(filename, maxAgeMSecs);

					// Unless the load was cancelled, report the result to the main UI.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&  (expander == null || !expander.isCancelled())) {

						// Broadcast the playlist to the main UI.
						if (result != null) {
							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast goes out, so a
								// receiver that calls getCurrentPlaylist gets this playlist.
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, for example NOT_FOUND
							// or STALE.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						return;
					}
					// Once set, the cancelled flag stays true in this service instance, so later
					// loads queued in it also end here.
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null or empty filename is reported as a load error without touching any file.
				updateStatus(PlaylistStatus.ERROR_LOADING);

				// Broadcast the error to the main UI.
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {

				updateStatus(PlaylistStatus.EXPANDING);

				boolean save = false;
				// Takes one read of the static field and works on it, so a concurrent
				// setCurrentPlaylist does not change the playlist partway through an expand.
				Playlist rawPlaylist = currentPlaylist;
				if (rawPlaylist != null) {
					Playlist expandedPlaylist = null;
					String rawPlaylistId = rawPlaylist.id;
					// Missing resource ids read as 0; the four arrays are passed together to
					// addTracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion is only considered when a filename is given.
					if (filename != null && !"".equals(filename)) {
						// The save flag is honoured only when a non-empty filename is present, so
						// savePlaylist is never asked to write to an empty name from here.
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
						return;
					} else if (rawPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander keeps the raw playlist's id and name, and the lines
							// below copy its description, version, author and date, so the
							// expanded playlist keeps the same identity.
							expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = rawPlaylist.description;
								expander.version = rawPlaylist.version;
								expander.author = rawPlaylist.author;
								expander.date = rawPlaylist.date;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while addTracks or build runs is seen here, and the
					// partial result is discarded.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the UI broadcast, and it
						// then replaces currentPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast the expanded playlist to the main UI.
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (save) {

							// Save the expanded playlist to a file.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, rawPlaylistId);
					}
					return;
				}

				// Broadcast the error to the main UI.
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				// With no current playlist, the error broadcast carries neither a filename nor a
				// playlist id.
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself.
				updateStatus(PlaylistStatus.SAVING);

				// Save the current playlist to a file.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/*
	 * Override to respond to cancellation requests as soon as they arrive.
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the request is delivered, before IntentService queues it,
		// so a cancel reaches a load or expand that is running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Marks the live loader and expander cancelled; the worker checks isCancelled
					// after load or build returns.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Without a start id, stopSelf requests a stop even if other intents are still
				// queued.
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, where ACTION_CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
