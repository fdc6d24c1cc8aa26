/*
 * Runs playlist work on one background worker thread. LOAD reads a playlist file and rejects it if
 * it is older than a maximum age. EXPAND rebuilds the current playlist from four string-array
 * resources and can then save it. SAVE writes the current playlist to a file. Each step records
 * its status in shared preferences, so other components can poll it through the static status
 * helpers, and each outcome goes out as a local broadcast. A CANCEL intent is acted on in
 * onStartCommand on the main thread, so it can interrupt work already running on the worker.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio195596_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers through the static getter and setter; this class
     * replaces it only after a successful load or expansion, just before the matching broadcast.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last status this instance set; broadcastError and the PLAYLIST_NOT_LOADED broadcast read it,
     * so setStatus must run before them. It is volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader was last made, for loading or for saving, so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never reset in this instance; both LOAD and EXPAND check it.
     */
    private volatile boolean cancelled = false;
    /**
     * Created in onCreate, so every broadcast here depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster = null;

    public Audio195596_PlaylistManager() {
        super("Audio195596_PlaylistManager");
    }

    /**
     * The action and broadcast names in this file begin with this prefix; the extra keys use a
     * different one that lacks the Audio195596 segment.
     */
    public static String getPrefix() {
        return "com.zennerel.instrumentalmusic.Audio195596.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the instance field, so it answers even when no
     * service instance exists; after a run ends it reports the last final status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing is stored. setStatus stores name(), so valueOf maps it back; a
     * stored string that names no constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "com.zennerel.instrumentalmusic.Audio195596.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the loader and expander while onHandleIntent is still busy with an earlier intent.
        if (intent != null && "com.zennerel.instrumentalmusic.Audio195596.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the age check in loadPlaylist,
     * so a load started this way never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent result = new Intent("com.zennerel.instrumentalmusic.Audio195596.PlaylistManager.action.LOAD", null,
                context, Audio195596_PlaylistManager.class);
        // extras
        result.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", playlistFilename);
        result.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    private Playlist loadPlaylist(String playlistFilename,
                                  long maxAgeMillis) {
        Playlist result = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before the read, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                fileLoader.load(this, playlistFilename);
                // A cancelled load that hasn't failed sets no status here and returns null;
                // onHandleIntent detects the cancel itself.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = 0;
                    age = now - fileLoader.timestamp;

                    // Example: with maxAgeMillis of one day (86,400,000) and a file timestamp two
                    // days old, age is 172,800,000, which is above the limit, so the status is
                    // STALE and null is returned. A timestamp in the future gives a negative age
                    // and is also STALE.
                    if (maxAgeMillis > 0 &&
                            (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves through a loader built from the playlist, then broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException falls through to
     * ERROR_SAVING and an ERROR broadcast; the early return on success keeps that tail for
     * failures only.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileLoader means a later CANCEL acts on this saving loader, while
            // onDestroy leaves it alone as long as the status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195596.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // return
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // any failure
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name synchronously with commit(), so a getStatus call
     * right after this one already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
                getSharedPreferences("com.zennerel.instrumentalmusic.Audio195596.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status field, and adds the filename and
     * playlist id only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195596.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is marked cancelled so
        // it can stop.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zennerel.instrumentalmusic.Audio195596.PlaylistManager.action.LOAD".equals(action)) {
                // Setting LOADING first lets isLoadingOrExpanding report true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename =
                        intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillis =
                        intent.getLongExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING. The one-day
                // age limit applies only when the intent has no MAX_AGE extra; createLoadIntent
                // always sets 0.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    // After loading, a cancel from the flag, the loader or the expander takes
                    // precedence over the result and is reported as CANCELLED_LOADING through an
                    // ERROR broadcast.
                    Playlist result = loadPlaylist(playlistFilename, maxAgeMillis);
                    // broadcast
                    if (cancelled ||
                            (fileLoader != null && fileLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195596.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers that call getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = result;
                            if (result != null) {
                                broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME",
                                        playlistFilename);
                                broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID",
                                        result.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME",
                                    playlistFilename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ("com.zennerel.instrumentalmusic.Audio195596.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is set before any check, so isExpanding reports true from here until a
                // final status is written.
                setStatus(PlaylistStatus.EXPANDING);
                // expander params
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveIt = false;
                Resources resources = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four resource ids default to 0 when absent; each must name a string
                    // array, because getStringArray throws Resources.NotFoundException for an id
                    // it can't find.
                    filesResId = intent.getIntExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME");
                    // A null or empty filename turns saving off.
                    if (filename != null && !"".equals(filename)) {
                        saveIt = intent.getBooleanExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }
                    // A cancel that arrived before expansion started skips the expander and the
                    // finish-up below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        // If getResources returns null, no expander is made and expandedPlaylist
                        // stays null, which ends as ERROR_EXPANDING below.
                        resources = getResources();
                        if (resources != null) {
                            // now expand and copy properties
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // copy properties
                                expander.source = playlist.source;
                                expander.version = playlist.version;
                                expander.category = playlist.category;
                                expander.language = playlist.language;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // now finish up
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zennerel.instrumentalmusic.Audio195596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so any receiver sees it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // now save it if requested
                        if (saveIt) {
                            // Saving moves the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.zennerel.instrumentalmusic.Audio195596.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set even for a null playlist or filename; savePlaylist then changes it
                // to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // now save it
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME"));
            } else if ("com.zennerel.instrumentalmusic.Audio195596.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}
