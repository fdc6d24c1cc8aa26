/*
 * Keeps the audio cache map for the current playlist, starts worker services for downloading,
 * saving, loading and updating through intents, and turns their local broadcasts into cache status
 * changes and broadcasts of its own. A static registry keyed by filename passes maps between the
 * service and its workers. Instance fields track the current, saving, loading and next filenames
 * so that stale results can be told apart. Each download request raises activeDownloads and puts
 * the service in the foreground; completion, cancel and error broadcasts lower it again, and at
 * zero the cache is saved if it changed and the notification is removed. onCreate must run first,
 * because it sets up the broadcast manager, the notification channel and the receivers that every
 * other method relies on.
 */
package com.zennerel.instrumentalmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheHolder {
    // Cache maps stashed by filename
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Stash AudioCacheMap by filename.
     *
     * @param fileName AudioCacheMap filename
     * @param audioCacheMap AudioCacheMap to store
     */
    public static void putCacheMap(final String fileName, final AudioCacheMap audioCacheMap) {
        // Only a non-empty filename touches the registry; a null or "" name is ignored silently.
        // The registry is static, so its entries outlive any single service instance. startSaver
        // stores a map here before it passes only the filename to the saver.
        if (fileName != null && fileName.length() > 0) {
            // lazy instantiation
            if (cacheMaps == null) {
                // Created on the first put. A ConcurrentHashMap allows concurrent reads and writes
                // without external locking.
                cacheMaps = new ConcurrentHashMap<>();
            }
            // The lazy creation above makes this true here; the check only guards the block.
            if (cacheMaps != null) {
                // null removes the entry
                if (audioCacheMap != null) {
                    // A later put under the same filename replaces the earlier map. For example,
                    // setCurrentFile stores the current map under its own name again before saving
                    // it.
                    cacheMaps.put(fileName, audioCacheMap);
                } else {
                    // Passing a null map is how a filename is dropped. ConcurrentHashMap does not
                    // accept null values, so a put would throw instead.
                    cacheMaps.remove(fileName);
                }
            }
        }
    }
    /**
     * Retrieve cached AudioCacheMap by filename.
     * May return null.
     *
     * @param fileName Filename of AudioCacheMap to retrieve
     * @return Cached AudioCacheMap or null
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        // A null or empty filename, or a name that was never stored, gives null. switchCurrent
        // treats null as "not in memory" and starts a load from disk.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) return cacheMaps.get(fileName);
        }
        return null;
    }


    // Last filename loaded
    private String currentFilename = "";
    // Playlist filename about to start saving, or blank
    private String savingFilename;
    // Playlist filename about to start loading, or blank
    private String loadingFilename;
    // Filename to load after saving
    private String nextFilename = "";

    /**
     * Assigned in onCreate and used by FileDownloaderReceiver to post progress updates to the
     * download notification.
     */
    private @Nullable NotificationManager notificationManager;
    // Download progress notification
    private NotificationCompat.Builder notificationBuilder;

    // Local broadcast messenger
    LocalBroadcastManager localBroadcastManager;
    /**
     * onCreate creates and registers each receiver only while its field is still null, and
     * onDestroy unregisters it and clears the field. A non-null field therefore means the receiver
     * is registered.
     */
    private @Nullable FileDownloaderReceiver downloaderReceiver;
    private @Nullable AudioCacheSaverReceiver saverReceiver;
    private @Nullable AudioCacheLoaderReceiver loaderReceiver;
    private @Nullable AudioCacheUpdaterReceiver updaterReceiver;

    // Source URIs of pending downloads, or null when there are none
    private Set<String> pendingDownloads;
    // Number of downloads currently running
    private int activeDownloads;

    // Last time the cache changed
    private long lastChangeTime;
    // Last time the cache was saved
    private long lastSaveTime;

    /**
     * File deletion results from the cache map.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        // The cache map calls this with the outcome of a file deletion, and it becomes one of two
        // local broadcasts.
        @Override
        public final void onFileDeleted(final String url, final String path, final boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(url, path);
            } else {
                // The failure broadcast puts the URL in the FILE extra and a localized message
                // that contains the path.
                broadcastFailure(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Current audio cache map
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * CacheHolder.StatusListener local implementation
     */
    private StatusListener mapStatusListener = new StatusListener() {
        // Every status change in the current map stamps lastChangeTime. hasChangesSinceSave
        // compares that stamp with lastSaveTime to decide whether a save is still needed.
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState state) {
            // Remember time for local status changes
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.zennerel.instrumentalmusic.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name string, such as "DOWNLOADING", not as
            // the enum itself.
            intent.putExtra("com.zennerel.instrumentalmusic.extra.STATUS", state.name());
            intent.putExtra("com.zennerel.instrumentalmusic.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // When set, the client listener is told after the local broadcast has gone out.
            if (clientListener != null) {
                clientListener.onStatusChanged(key, state);
            }
        }
    };

    private @Nullable StatusListener clientListener;

    /**
     * Save audio cache if it has been modified.
     */
    private void saveIfChanged() {
        // A save starts only when a status change came after the last completed save, and it uses
        // currentFilename. Example: lastChangeTime 1000 and lastSaveTime 900 starts a save; equal
        // or older change times do nothing.
        if (hasChangesSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Starts AudioCacheSaver to save the current AudioCacheMap under the given filename.
     */
    private void saveCache(final String fileName) {
        // Unlike saveIfChanged, this does not check for changes. startSaver still drops the
        // request if the name is empty or a save under that same name is already outstanding.
        startSaver(fileName, cacheMap);
    }

    /**
     * Mark cache file as not found.
     */
    private static void markNotFound(final Context context, final String fileName) {
        // Stores the flag "notfound_<fileName>" in the private "AudioCacheService" preferences.
        // mergeCache reads the same key and skips the file once the flag is true. apply() writes
        // to disk asynchronously.
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The savingFilename check drops a second save of the same name while the first is
     * outstanding. AudioCacheSaverReceiver clears it on SAVED, CANCELLED or ERROR for that name. A
     * save under a different name replaces savingFilename, so results are acted on only for the
     * latest save.
     */
    private void startSaver(final String fileName, final AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null) {
            if (!fileName.equals(savingFilename)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is stored in the static registry before the saver starts, because the
                // intent carries only the filename.
                putCacheMap(fileName, audioCacheMap);
                intent.putExtra("com.zennerel.instrumentalmusic.extra.FILENAME", fileName);
                savingFilename = fileName;
                // On Android 8 and later, a service started this way must call startForeground
                // soon after it starts, which is a platform rule. On older versions ContextCompat
                // falls back to plain startService.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Switch cache to new filename, loading or merging as needed.
     *
     * @param fileName Name of the cached playlist
     * @param mergeWithCache true to merge in existing cache, false to replace
     */
    private void switchCurrent(final String fileName, final boolean mergeWithCache) {
        // find map
        final AudioCacheMap newMap = getCacheMap(fileName);
        // No map for this name is in memory. A fresh empty map becomes current at once, is
        // registered under the name, and the file is loaded in the background. When LOADED later
        // arrives for the current name, AudioCacheLoaderReceiver calls switchCurrent again with
        // merging on.
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = mapStatusListener;
            // Registering the placeholder means that a second switchCurrent for the same name
            // finds this map and does not start another load.
            putCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            // A map taken from the registry may carry other listeners or none, so both are
            // attached before it becomes current.
            newMap.deleteListener = mapListener;
            newMap.statusListener = mapStatusListener;
            // The current map's entries are merged into the found map. The identity check skips
            // merging a map into itself.
            if (mergeWithCache && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // currentFilename changes in both branches, even while a load started above is still
        // running.
        currentFilename = fileName;
    }

    /**
     * Check whether cache has been updated since the last save,
     * and thus still needs to be saved.
     *
     * @return True, if the cache needs to be saved
     */
    private boolean hasChangesSinceSave() {
        // The comparison is strict, so a change stamped in the same millisecond as the last save
        // counts as already saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Get notification builder, creating it if needed.
     *
     * @return Cached or created notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is built once and reused, so each progress update only changes the text and
        // progress bar. The "audio_cache" id matches the channel created in onCreate. Ongoing
        // stops the user from swiping it away, and only-alert-once prevents a sound or vibration
        // on every update.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Add a pending download.
     *
     * @param key Key of record added to pending download list
     */
    private void addPending(final String key) {
        // First, lazy instantiation
        if (pendingDownloads == null) {
            // Created on the first add. The receivers set it back to null once it empties, so null
            // means nothing is pending, and isPending handles that case. Adding a URI that is
            // already there keeps a single entry.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Download completed.
     *
     * @param fromUri Source of completed download
     * @param toPath Destination of download
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        // FileDownloaderReceiver and AudioCacheUpdaterReceiver both send this when a download has
        // finished.
        final Intent intent = new Intent();
        intent.setAction("com.zennerel.instrumentalmusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.zennerel.instrumentalmusic.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * File removed from cache.
     *
     * @param fromUri Source of deleted file
     * @param toPath Destination of deleted file
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        // Used both for deletions reported through the map's delete listener and for deleteFile's
        // FileDeleteTask callback.
        final Intent intent = new Intent();
        intent.setAction("com.zennerel.instrumentalmusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.zennerel.instrumentalmusic.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Playlist cache loaded.
     *
     * @param fileName Name of loaded playlist
     */
    final void broadcastLoaded(final String fileName) {
        // Sent after a normal load of the current file and after a merge-and-delete load has been
        // merged in.
        final Intent intent = new Intent();
        intent.setAction("com.zennerel.instrumentalmusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennerel.instrumentalmusic.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Save or load operation was cancelled.
     *
     * @param fileName Name of playlist whose operation was cancelled
     */
    final void broadcastCancelled(final String fileName) {
        // Sent for a cancelled save whose name matches savingFilename, or a cancelled load whose
        // name matches loadingFilename.
        final Intent intent = new Intent();
        intent.setAction("com.zennerel.instrumentalmusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennerel.instrumentalmusic.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Failure occurred for a cached file.
     *
     * @param fromUri Source URI of the file
     * @param message Error message
     */
    final void broadcastFailure(final String fromUri, final String message) {
        // Uses the same ERROR action as broadcastError. This form carries the item's URI in FILE
        // and includes a message.
        final Intent intent = new Intent();
        intent.setAction("com.zennerel.instrumentalmusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennerel.instrumentalmusic.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zennerel.instrumentalmusic.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error occurred.
     */
    final void broadcastError() {
        // There is no ERROR_MESSAGE extra and FILE is "", so listeners cannot tell which item or
        // file failed.
        final Intent intent = new Intent();
        intent.setAction("com.zennerel.instrumentalmusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennerel.instrumentalmusic.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Start AudioCacheLoader to load a cached playlist.
     *
     * @param fileName Name of playlist to load
     */
    final void loadCache(final String fileName) {
        // As with startSaver, a second load of the same name while one is outstanding is dropped.
        // The loader receiver clears loadingFilename on LOADED for the current file, and on
        // CANCELLED, FILE_NOT_FOUND or ERROR for the tracked name.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zennerel.instrumentalmusic.extra.FILENAME", fileName);
                loadingFilename = fileName;
                // Unlike the saver, the loader is started with plain startService.
                startService(intent);

                // Clear nextFilename, if applicable
                if (fileName.equals(nextFilename)) nextFilename = "";
            }
        }
    }

    /**
     * The three CacheHolder mutators pass through to the current map. They do nothing once
     * onDestroy has set cacheMap to null.
     */
    @Override
    public final void updateProgress(final String key, final int progress) {
        if (cacheMap != null) cacheMap.updateProgress(key, progress);
    }

    @Override
    public final void setStatus(final String key, final CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    @Override
    public final void setInCache(final String key, final boolean inCache) {
        if (cacheMap != null) cacheMap.setInCache(key, inCache);
    }

    /**
     * Enqueue request for fromUri content that maps to a unique local cache file.
     *
     * @param fromUri          remote source of data to cache
     * @param overwrite        true to download again even if the file is already cached
     * @param autoplay         whether to autoplay once downloaded
     * @param autoplayIntent   PendingIntent to send for autoplay once downloaded
     * @return true if already pending or cached, or if the download was queued
     */
    public final boolean enqueueDownload(
            final String fromUri,
            final boolean overwrite,
            final boolean autoplay,
            final PendingIntent autoplayIntent) {
        // A URI that is already pending returns true at once, before the counter is raised, so
        // duplicate requests do not inflate activeDownloads.
        if (isPending(fromUri)) return true;
        // The text is reset to "" because the builder is shared and may still show the previous
        // file's name.
        final Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter is raised and the service made foreground before the argument and cache
        // checks below. A missing URI, an already cached track and a refused download lower the
        // counter again at once; a started download is lowered by the completion, cancel and error
        // receivers.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        // A missing map or URI returns false after endDownloadRequest undoes the increment above.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) { endDownloadRequest(); return false; }

        // With overwrite off, an entry marked downloaded is trusted only if its file still exists
        // on disk. If the file has vanished, the request falls through to a fresh download.
        if (!overwrite && cacheMap.isDownloaded(fromUri)) {
            final String path = cacheMap.getCachePath(fromUri);
            if (new File(path).exists()) {
                // The item is reset to READY, and ALREADY_IN_CACHE is broadcast with the existing
                // path instead of DOWNLOADED.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                final Intent msg = new Intent();
                msg.setAction("com.zennerel.instrumentalmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", fromUri);
                msg.putExtra("com.zennerel.instrumentalmusic.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(msg);
                endDownloadRequest(); return true;
            }
        }

        // If CacheSettings does not allow downloads, the request is refused further down and
        // returns false.
        if (CacheSettings.isDownloadAllowed()) {
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

            // The result of mkdirs is not checked. It returns false both when it fails and when
            // the directory already exists.
            new File(cacheMap.getDirectory()).mkdirs();

            // A new cache path is chosen and stored first, so the TO_PATH extra below reads back
            // the path just assigned.
            cacheMap.setCachePath(fromUri, cacheMap.getNextPath(fromUri));
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", fromUri);
            intent.putExtra("com.zennerel.instrumentalmusic.extra.TO_PATH", cacheMap.getCachePath(fromUri));
            intent.putExtra("com.zennerel.instrumentalmusic.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY", autoplay);
            // The filename of the map that asked for the download travels with the request.
            // FileDownloaderReceiver compares it with currentFilename to choose between updating
            // the current map and handing the result to AudioCacheUpdater.
            intent.putExtra("com.zennerel.instrumentalmusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.zennerel.instrumentalmusic.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // OVERWRITE is always sent as false. The overwrite argument only bypasses the
            // already-cached check above.
            intent.putExtra("com.zennerel.instrumentalmusic.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.zennerel.instrumentalmusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            // The URI becomes pending after the downloader starts. The counter stays raised until
            // a DOWNLOADED, CANCELLED or ERROR result for this URI lowers it.
            addPending(fromUri);
            return true;
        }

        // Downloads are not allowed, so the increment is undone and the request reports failure.
        endDownloadRequest();
        return false;
    }

    /** Lowers the count of download requests; the last one leaves the foreground. */
    private void endDownloadRequest() {
        // Clamped at zero. Example: two requests leave 2; the first end gives 1 and the service
        // stays in the foreground; the second gives 0, and stopForeground(true) also removes the
        // notification.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Check if track identified by source URI is pending download.
     *
     * @param fromUri Source URI of download request
     * @return True if download is pending, false otherwise
     */
    final boolean isPending(final String fromUri) {
        // A null set, meaning nothing is pending, or a null URI gives false.
        return (pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri));
    }

    @Override
    public final boolean download(final String fromUri) {
        // The CacheHolder form of a download: no overwrite, no autoplay and no autoplay intent.
        return enqueueDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(final String fromUri) {
        // This only sends a cancel request to the downloader. The item's status changes when the
        // CANCELLED broadcast comes back to FileDownloaderReceiver. Items that are neither QUEUED
        // nor DOWNLOADING are left alone.
        if (cacheMap == null) return;
        if (fromUri == null || fromUri.length() <= 0) return;
        final CacheItem.CacheState status = cacheMap.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED
                || status == CacheItem.CacheState.DOWNLOADING) {
            // The CANCEL action is addressed to FileDownloader explicitly and carries the same
            // URI, timestamp and filename extras as a download request.
            final Intent intent
                    = new Intent("com.zennerel.instrumentalmusic.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", fromUri);
            intent.putExtra("com.zennerel.instrumentalmusic.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.zennerel.instrumentalmusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    @Override
    public final boolean deleteFile(final String fromUri) {
        // Returns true whenever downloads are allowed and the item is marked downloaded, even if
        // the path is empty or the later deletion fails. Returns false in every other case.
        if (cacheMap == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;
        if (CacheSettings.isDownloadAllowed()) {
            if (cacheMap.isDownloaded(fromUri)) {
                final String path = cacheMap.getCachePath(fromUri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    // An existing file is handed to FileDeleteTask. Its callback clears the map
                    // entry and broadcasts DELETED, or broadcasts a failure with a localized
                    // message.
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(final boolean result) {
                                if (result) {
                                    cacheMap.setInCache(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastFailure(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // If the file is already gone, only the map entry is cleared, and no
                        // broadcast is sent.
                        cacheMap.setInCache(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(final String key) {
        // Once cacheMap is null, these getters return neutral values: an empty item, false, or "".
        if (cacheMap != null) return cacheMap.getCacheItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(final String key) {
        if (cacheMap != null) return cacheMap.isTracked(key);
        return false;
    }

    @Override
    public final boolean isDownloaded(final String key) {
        if (cacheMap != null) return cacheMap.isDownloaded(key);
        return false;
    }

    @Override
    public final String getCachePath(final String key) {
        if (cacheMap != null) return cacheMap.getCachePath(key);
        return "";
    }

    @Override
    public final void mergeCache(final String fileName) {
        // If we have a filename different from currentFilename
        if (fileName.length() <= 0) return;
        // fileName must be non-null. tryMerge starts as true and becomes false once an earlier
        // merge, or a FILE_NOT_FOUND during a merge, has marked this name in preferences.
        boolean tryMerge = true;
        if (fileName.length() > 0) {
            final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) tryMerge = !prefs.getBoolean("notfound_" + fileName, false);
        }
        // The current file is never merged into itself. MERGE_AND_DELETE sends the loader's LOADED
        // result down the merge branch of AudioCacheLoaderReceiver, which folds the current map
        // into the loaded one and deletes the loaded file.
        if (tryMerge && !fileName.equals(currentFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zennerel.instrumentalmusic.extra.FILENAME", fileName);
            intent.putExtra("com.zennerel.instrumentalmusic.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    @Override
    public final void setCurrentFile(final String fileName) {
        // There are three cases. The same name does nothing. If a named current file exists, its
        // map is saved and the new name becomes current without merging. If no file is current
        // yet, switchCurrent is asked to merge, which takes effect when the new name's map is
        // already in the registry.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFilename)) {
                    // same file, nothing to do
                } else if (currentFilename != null && currentFilename.length() > 0) {
                    // The outgoing map is registered and its save is started before switchCurrent
                    // replaces cacheMap.
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                    switchCurrent(fileName, false);
                } else {
                    switchCurrent(fileName, true);
                }
            } else {
                // There is no map to merge, so the named cache simply becomes current.
                switchCurrent(fileName, false);
            }
        }
    }

    /**
     * Required service binding method.
     *
     * @param intent Intent to bind to the service
     * @return Service binding
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Unbind from service.
     *
     * @param intent Intent to unbind from the service
     * @return True to cause future binds to use onRebind, false otherwise
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything else here, because every broadcast and receiver registration
        // goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. The channel has low importance, is
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already created a map, so this only replaces a null or the
        // shared EMPTY map. The status listener, which the initializer does not set, is attached
        // in every case.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = mapStatusListener;

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach it.
        if (downloaderReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter("com.zennerel.instrumentalmusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zennerel.instrumentalmusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zennerel.instrumentalmusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zennerel.instrumentalmusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zennerel.instrumentalmusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter("com.zennerel.instrumentalmusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zennerel.instrumentalmusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zennerel.instrumentalmusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset when the receiver is registered, so no save counts as outstanding when the
                // service starts listening.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter("com.zennerel.instrumentalmusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zennerel.instrumentalmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zennerel.instrumentalmusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zennerel.instrumentalmusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset when the receiver is registered, so no load counts as outstanding and
                // loadCache accepts any name.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter("com.zennerel.instrumentalmusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zennerel.instrumentalmusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zennerel.instrumentalmusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Handles the downloader's five broadcasts. isCurrent says whether the download was requested
     * by the map that is now current. Results for another file are applied to the current map only
     * if it also tracks the URI. A finished download for another file is passed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean isCurrent;
            // This is the filename that enqueueDownload stamped on the request.
            String fileName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.AUDIO_CACHE_FILENAME");
            isCurrent = (fileName != null && fileName.equals(currentFilename));

            if ("com.zennerel.instrumentalmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                // Broadcasts about a URI that neither belongs to the current file's request nor
                // appears in the current map are ignored.
                if (!(isCurrent || cacheMap.isTracked(fromUri))) return;
                final String path = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                // The URI is also marked pending here; the set ignores a duplicate if
                // enqueueDownload already added it.
                addPending(fromUri);

                // Broadcast download start
                final Intent msg = new Intent();
                msg.setAction("com.zennerel.instrumentalmusic.AudioCache.broadcast.DOWNLOADING");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", fromUri);
                msg.putExtra("com.zennerel.instrumentalmusic.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(msg);
            }

            if ("com.zennerel.instrumentalmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                // This check only gates the update of the current map. The hand-off to the updater
                // below runs whenever another file made the request, even if the current map does
                // not track the URI.
                if (isCurrent || cacheMap.isTracked(fromUri)) {
                    final String path = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.TO_PATH");
                    cacheMap.setInCache(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // A PendingIntent that has been cancelled is ignored, and the download is
                    // still recorded.
                    if (intent.getBooleanExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }

                    // Worked out before the URI is removed from pending below, because isPending
                    // would return false afterwards.
                    boolean containsPending = isCurrent || isPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, path);
                    // Only a counted request lowers activeDownloads. When the last one ends, the
                    // statuses set above are saved if changed and the service leaves the
                    // foreground.
                    if (containsPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // mark the item as downloaded in the cache file that requested it
                if (!isCurrent) {

                    // A missing filename, URI or path ends onReceive here. Otherwise
                    // AudioCacheUpdater records the download in the requesting file's cache,
                    // because that map is not current.
                    final String path = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.TO_PATH");
                    if (fileName == null || fileName.isEmpty()
                        || fromUri == null || fromUri.isEmpty()
                        || path == null || path.isEmpty()) return;

                    final Intent updateIntent
                            = new Intent("com.zennerel.instrumentalmusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    // All the downloader's extras are copied across, AUTOPLAY and AUTOPLAY_INTENT
                    // included. The updater's SAVED broadcast then fires the autoplay intent read
                    // in AudioCacheUpdaterReceiver.
                    if (intent != null) updateIntent.putExtras(intent.getExtras());
                    updateIntent.putExtra("com.zennerel.instrumentalmusic.extra.AUDIO_CACHE_FILENAME", fileName);
                    updateIntent.putExtra("com.zennerel.instrumentalmusic.extra.KEY", fromUri);
                    updateIntent.putExtra("com.zennerel.instrumentalmusic.extra.PATH", path);
                    // If the current map did not track the URI, the pending entry and the counter
                    // are still open, and AudioCacheUpdaterReceiver settles them when the updater
                    // reports back.
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
            }

            if ("com.zennerel.instrumentalmusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!(isCurrent || cacheMap.isTracked(fromUri))) return;
                // Missing byte counts default to 0.
                final long downloaded = intent.getLongExtra("com.zennerel.instrumentalmusic.extra.PROGRESS_BYTES", 0);
                final long totalSize = intent.getLongExtra("com.zennerel.instrumentalmusic.extra.TOTAL_BYTES", 0);

                final String path = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.TO_PATH");
                // Keeps only the last path segment, so "/a/b/song.mp3" gives "song.mp3". A
                // backslash is tried only when there is no slash, and a path with neither is used
                // whole.
                String fileTitle = "";
                if (path != null) {
                    fileTitle = path;
                    int end = fileTitle.lastIndexOf('/');
                    if (end < 0) end = fileTitle.lastIndexOf('\\');
                    if (end >= 0) fileTitle = fileTitle.substring(end + 1);
                }

                // update notification
                final Notification notification = getNotificationBuilder()
                        .setContentText(fileTitle)
                        .setProgress((int) totalSize, (int) downloaded, false)
                        .build();
                // The byte counts are narrowed to int for setProgress; for example, 1,048,576 of
                // 4,194,304 bytes shows a quarter-full bar. Posting under the startForeground id
                // updates the foreground notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.zennerel.instrumentalmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!(isCurrent || cacheMap.isTracked(fromUri))) return;
                // The status becomes CANCELLED even when the URI was not pending.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                // As with DOWNLOADED, the counter drops only for requests from the current file or
                // ones still pending, and the URI leaves the pending set first.
                if (isCurrent || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.zennerel.instrumentalmusic.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!(isCurrent || cacheMap.isTracked(fromUri))) return;

                // The item is set to ERROR. The downloader's message is forwarded with the URI if
                // there is one; otherwise a generic error without a message is sent.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                final String errorMessage = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // broadcast error message
                    final Intent msg = new Intent();
                    msg.setAction("com.zennerel.instrumentalmusic.AudioCache.broadcast.ERROR");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.zennerel.instrumentalmusic.extra.ERROR_MESSAGE", errorMessage).putExtra("com.zennerel.instrumentalmusic.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(msg);
                } else {
                    broadcastError();
                }

                if (isCurrent || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Only results for the name held in savingFilename count, and results of an older save are
     * dropped. Each handled outcome clears savingFilename and then starts any load queued in
     * nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.zennerel.instrumentalmusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FILENAME");
                // lastSaveTime is stamped only on SAVED, so after a cancelled or failed save
                // hasChangesSinceSave stays true and a later saveIfChanged tries again.
                if (fileName == null || !fileName.equals(savingFilename)) return;

                // Remember current save times
                lastSaveTime = System.currentTimeMillis();

                final Intent msg = new Intent();
                msg.setAction("com.zennerel.instrumentalmusic.AudioCache.broadcast.SAVED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra("com.zennerel.instrumentalmusic.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(msg);

                savingFilename = "";
                // The queued load starts only after the save has finished. loadCache already
                // clears nextFilename when the names match, and the assignment after it clears it
                // in any case.
                if (nextFilename != null && nextFilename.length() > 0) {
                    loadCache(nextFilename);
                    nextFilename = "";
                }
            }

            if ("com.zennerel.instrumentalmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFilename)) return;

                // A cancelled save broadcasts CANCELLED with the filename and leaves lastSaveTime
                // unchanged.
                broadcastCancelled(fileName);

                savingFilename = "";
                if (nextFilename != null && nextFilename.length() > 0) {
                    loadCache(nextFilename);
                    nextFilename = "";
                }
            }

            if ("com.zennerel.instrumentalmusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFilename)) return;

                // A failed save sends the generic error, with no filename or message.
                broadcastError();

                savingFilename = "";
                if (nextFilename != null && nextFilename.length() > 0) {
                    loadCache(nextFilename);
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Loads started by mergeCache carry MERGE_AND_DELETE and fold
     * another file into the current map. Loads started by loadCache only count for the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.zennerel.instrumentalmusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) return;
                // Example: the current file is "b" and "a" is merged. a's map absorbs b's entries,
                // becomes current and is stored under "b". Then "a" is removed from the registry,
                // its file is deleted, and its name is marked not found, so later mergeCache calls
                // skip it.
                if (intent.getBooleanExtra("com.zennerel.instrumentalmusic.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    // A merge LOADED for the current file itself, or with no loaded map in the
                    // registry, leaves merged false, and nothing is broadcast.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFilename)) {
                        AudioCacheMap newMap = getCacheMap(fileName);
                        if (newMap != null) {
                            // merge cacheMap into the map just loaded,
                            // make that the current map and delete its file.
                            if (newMap != null) {
                                newMap.deleteListener = mapListener;
                                newMap.statusListener = mapStatusListener;
                                if (newMap != cacheMap && cacheMap != null) {
                                    newMap.mergeFrom(cacheMap);
                                }
                                cacheMap = newMap;
                                // The merged map is stored under the current filename, not the
                                // loaded one. The loaded file's own entry is removed below.
                                putCacheMap(currentFilename, cacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            final File cacheFile = getFileStreamPath(fileName);
                            final String cacheFilePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                // The deletion result is not used.
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(final boolean result) {
                                        // result ignored
                                    }
                                }).execute(cacheFilePath);
                            }
                            // Marking the merged file as not found makes mergeCache skip it on
                            // later calls.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0) {
                                // Dropping the loaded name from the registry leaves the merged map
                                // reachable only under the current filename.
                                if (cacheMaps != null) cacheMaps.remove(fileName);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Stamping a change makes the next saveIfChanged write the merged map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else {
                    // A plain LOADED counts only for the current file. Loads for a file that is no
                    // longer current are ignored, and loadingFilename is left as it is.
                    if (fileName.equals(currentFilename)) {
                        // Switch to the loaded map, merging in the current one
                        switchCurrent(fileName, true);

                        if (fileName.equals(nextFilename)) nextFilename = "";

                        // Broadcast load status
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                }
            }

            if ("com.zennerel.instrumentalmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FILENAME");
                // Only a cancellation of the tracked load is reported, and it clears the marker.
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            }

            if ("com.zennerel.instrumentalmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FILENAME");
                // A missing file during a merge is marked so that mergeCache skips it from then
                // on. A missing file for the tracked normal load becomes a generic error.
                if (intent.getBooleanExtra("com.zennerel.instrumentalmusic.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.zennerel.instrumentalmusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FILENAME");
                // An error during a merge is not reported and nothing is marked, so a later
                // mergeCache call tries that file again.
                if (intent.getBooleanExtra("com.zennerel.instrumentalmusic.extra.MERGE_AND_DELETE", false)) {
                    // failed to merge and delete cache data
                } else if (fileName != null && fileName.equals(loadingFilename)) {
                    // failed to load
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * requested by a file that is not current. The extras copied from the downloader let SAVED
     * fire the autoplay intent. Keys that are still pending settle the counter here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.zennerel.instrumentalmusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.KEY");
                if (key == null || key.length() <= 0) return;
                final String path = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.PATH");
                if (intent.getBooleanExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY", false)) {
                    final PendingIntent pendingIntent = intent.getParcelableExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignored
                        }
                    }
                }

                // A key that is still pending was not settled by FileDownloaderReceiver, so it is
                // removed and the counter is lowered here. Otherwise only the DOWNLOADED broadcast
                // is sent.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            }

            // A cancelled update sends no broadcast. It only clears a pending key and lowers the
            // counter.
            if ("com.zennerel.instrumentalmusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // A failed update behaves like a cancelled one: no broadcast, only the pending and
            // counter cleanup.
            if ("com.zennerel.instrumentalmusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this instance never hears that
        // save's result.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename stops startSaver from dropping the final save as a duplicate
            // of one still outstanding.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any unsaved changes
        saveIfChanged();

        // Release map callback
        if (cacheMap != null) {
            // The map may still be held in the static registry, so both listeners are detached and
            // it no longer calls back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on, the CacheHolder methods return their neutral defaults.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() { super.onLowMemory(); }

    /**
     * Handles cache actions: save, load, download and delete.
     * @param intent Intent with action and extras
     * @param flags Start flags
     * @param startId Start request id
     * @return Service.START_NOT_STICKY
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every start intent must carry an action. getAction() is called on it directly, and an
        // unknown action does nothing.
        final String action = intent.getAction();
        if (action.equals("com.zennerel.instrumentalmusic.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.zennerel.instrumentalmusic.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, saveCache and
            // loadCache ignore the request.
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.zennerel.instrumentalmusic.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last completed save.
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.zennerel.instrumentalmusic.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            loadCache(fileName);
        } else if (action.equals("com.zennerel.instrumentalmusic.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.zennerel.instrumentalmusic.AudioCache.action.DOWNLOAD")) {
            // Unlike download(), this passes the intent's OVERWRITE, AUTOPLAY and autoplay
            // PendingIntent on to enqueueDownload.
            enqueueDownload(
                    intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FROM_URI"),
                    intent.getBooleanExtra("com.zennerel.instrumentalmusic.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.zennerel.instrumentalmusic.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it; it
        // runs again only when it is explicitly started.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
