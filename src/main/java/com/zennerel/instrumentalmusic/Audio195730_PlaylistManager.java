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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio195730_PlaylistManager extends IntentService {

    /**
     * PREFIX is shared by the action and broadcast names and is exposed through getPrefix(), so
     * receivers can match on it. Changing it changes every action and broadcast string. The extras
     * use a different prefix string.
     */
    private static final String PREFIX = "com.zennerel.instrumentalmusic.Audio195730.PlaylistManager.";

    private static final String PREFS_NAME = "com.zennerel.instrumentalmusic.Audio195730.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zennerel.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zennerel.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread,
     * while onHandleIntent() reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * This is static, so the last loaded or expanded playlist outlives a single service instance.
     * ACTION_EXPAND and ACTION_SAVE work on this field, not on data carried in the intent.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Utility method to create an Intent for the ACTION_LOAD action with the
     * FILENAME extra set to the given string.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio195730_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist(), so files of any age are
        // accepted. Without this extra, onHandleIntent() falls back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio195730_PlaylistManager() {
        super("Audio195730_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Even if the loader is currently loading a file asynchronously, cancel
        // that task. No point in continuing if this service is no longer even
        // running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action;

        if (intent != null) {

            action = intent.getAction();

            // Cancel is handled here, before the intent is queued. onHandleIntent() runs intents
            // one at a time, so a queued cancel would only run after the job it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {

                // This flag is never reset within this instance. Later loads and expansions in the
                // same instance are therefore treated as cancelled.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }

        // The cancel intent is still passed to super and queued, so onHandleIntent() also receives
        // it and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent An intent with one of the actions ACTION_LOAD, ACTION_EXPAND,
     *               ACTION_SAVE or ACTION_CANCEL.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86400000 ms, which is 24 * 60 * 60 * 1000, or one day. It applies
                // only when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // Default is 1 day

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the load returns, because ACTION_CANCEL may
                    // arrive on the main thread while loadPlaylist() is blocking. A cancelled load
                    // is reported as an error even if a playlist was read.
                    if (  !cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point status holds what loadPlaylist() set: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The static playlist is read once, so the whole expansion works on one snapshot,
                // even if another caller replaces loadedPlaylist meanwhile.
                final Playlist basePlaylist = loadedPlaylist;
                Playlist playlist = null;
                final String basePlaylistId;
                String filename;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;

                if (basePlaylist != null) {

                    basePlaylistId = basePlaylist.id;

                    // Resource IDs of the string arrays to expand the playlist with,
                    // 0 if not given.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // Track filenames
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); // Track titles
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); // Track descriptions
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); // Track types

                    // Flag to tell whether to save the expanded playlist to local storage after
                    // expanding it.
                    filename = intent.getStringExtra(EXTRA_FILENAME); // Filename to use to save the expanded playlist
                    // A null or empty filename turns saving off.
                    final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before expansion starts is reported with the base
                    // playlist's id. No expander is created in that case.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {

                        final Resources resources = getResources();

                        if (resources != null) {

                            // If not cancelled, expand the local playlist with the
                            // tracks listed in the given resources.
                            String[] resFiles = null;
                            String[] resTitles = null;
                            String[] resDescriptions = null;
                            String[] resTrackTypes = null;

                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

                            if (expander != null) {

                                resFiles = resources.getStringArray(filesResId);
                                resTitles = resources.getStringArray(titlesResId);
                                resDescriptions = resources.getStringArray(descriptionsResId);
                                resTrackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the description, highlights, notes and tags
                                // from the local playlist so that they will appear
                                // in the expanded playlist as well.
                                expander.description = basePlaylist.description;
                                expander.highlights = basePlaylist.highlights;
                                expander.notes = basePlaylist.notes;
                                expander.tags = basePlaylist.tags;

                                playlist = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
                            }
                        }
                    }

                    // If returning after cancelling expansion of the playlist,
                    // broadcast that the expansion has been cancelled. Otherwise,
                    // make sure the expansion succeeded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE saves the expanded version.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // If flagged to do so, save the expanded playlist now
                        if (saveAfterExpanding) {
                            // savePlaylist() sends its own SAVED or error broadcast after the
                            // EXPANDED broadcast, and it moves the status on to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If no playlist has been loaded or expanded, loadedPlaylist is null and this
                // reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads the previously saved local playlist containing a list of tracks.
     *
     * Loading occurs using the PlaylistLoader instance referenced by mem field <code>loader</code>.
     *
     * @param filename Name of the local file to load
     * @param maxAgeMillisecs Maximum number of milliseconds before the loaded file is considered
     *                       too old to be valid.
     *                       Set to 0 for no maximum age - accept files at any age.
     *                       The default value is 24 hours.
     * @return A Playlist object, or null if the file could not be found or was too old.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;
        long lastModified = 0l, now;

        if ((loader = new Playlist.PlaylistLoader()) != null) {

            try {

                now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled()) {
                    // Loading was cancelled - nothing to do here.
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    lastModified = loader.timestamp;
                    // The file must be no older than maxAgeMillisecs, and its time must not lie in
                    // the future. For example, with a max age of 86400000 a file modified 90000000
                    // ms ago is STALE, and null is returned.
                    if ((maxAgeMillisecs <= 0) || (now - lastModified >= 0 && now - lastModified <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists. Stale, missing and
                        // failed loads return null without calling it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        final Intent broadcastIntent;
        boolean success = false;

        // A null playlist, or a null or empty filename, falls through with success false, which
        // gives ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                // This path returns without changing the status from SAVING and sends no
                // broadcast.
                return;
            }
        }

        if (success) {
            setStatus(PlaylistStatus.SAVED);

            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /*
     * Saves the given PlaylistStatus to the shared preferences so that it can be
     * read later with readStatus(), also from an Activity or another Service.
     *
     * @param status The status to save.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        // The status is written to shared preferences so that readStatus() can see it from other
        // components in the same app.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a readStatus() call made after setStatus()
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /*
     * Create and send an error status broadcast.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the status current at send time, so callers set the status before
        // calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /*
     * Reads the PlaylistStatus value from local storage so that it can be referenced
     * synchronously between separate Activities or Services.
     *
     * @param ctx Provides access to the getSharedPreferences() method.
     * @return The current status as saved to local storage, or UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {

        final PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String savedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf() throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant, for example after an enum constant is renamed.
                return PlaylistStatus.valueOf(savedStatus);
            }
            else {
                return status;
            }
        }
        else {
            return status;
        }
    }

    /*
     * Provides the prefix shared by this service's actions and broadcasts
     */
    public static String getPrefix() {
        return PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio195730_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * These helpers depend on the persisted status. After a process dies mid-task, they can keep
     * reporting SAVING, EXPANDING or LOADING until the next setStatus() call.
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

}
