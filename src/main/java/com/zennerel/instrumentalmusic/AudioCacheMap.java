package com.zennerel.instrumentalmusic;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: track URI to cache entry. It is what the index file holds.
 */
public class AudioCacheMap implements Serializable {
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of the result of a file deletion.
     */
    interface FileDeleteListener {
        void onFileDeleted(String url, String path, boolean isSuccess);
    }

    /**
     * Transient fields are not written with the index. A map read back from file has no listeners
     * until they are set; its constructor does not run.
     */
    transient CacheHolder.StatusListener statusListener;
    transient FileDeleteListener deleteListener;

    // Read by the screens' sync tasks and the saver on other threads
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(final FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the other map's entries into this one; they replace entries of the same key.
     */
    void mergeFrom(final AudioCacheMap other) {
        // Entries are shared, not copied: afterwards both maps hold the same CacheItem objects.
        items.putAll(other.items);
    }

    /**
     * Creates the entry on the first write for a key, so every setter starts tracking it. The
     * readers below never add one.
     */
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    void updateProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    void setStatus(final String key, final CacheItem.CacheState state) {
        item(key).state = state;
        // The listener is told only after the new state is stored.
        if (statusListener != null) statusListener.onStatusChanged(key, state);
    }

    void setInCache(final String key, final boolean inCache) {
        item(key).inCache = inCache;
    }

    void setCachePath(final String key, final String path) {
        item(key).filePath = path;
    }

    boolean isTracked(final String key) {
        return items.containsKey(key);
    }

    CacheItem getCacheItem(final String key) {
        final CacheItem item = items.get(key);
        // An untracked key gives CacheItem.empty() rather than null, so callers can read its
        // fields directly.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getStatus(final String key) {
        return getCacheItem(key).state;
    }

    boolean isDownloaded(final String key) {
        return getCacheItem(key).inCache;
    }

    /**
     * Path of the key's cached file. A key that is not tracked is taken as a path already: the
     * screens pass an entry's filePath to check that its file exists.
     */
    String getCachePath(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.filePath : key;
    }

    /**
     * The cache folder. On Android java.io.tmpdir is the app's cache folder.
     */
    String getDirectory() {
        // Gives the same folder on every call; nothing here creates it.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A new unique file path in the cache folder.
     */
    String getNextPath(final String key) {
        // The name is a random UUID, and the key plays no part in it. Example:
        // <tmpdir>/audio_cache/<uuid>.
        return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
    }
}
