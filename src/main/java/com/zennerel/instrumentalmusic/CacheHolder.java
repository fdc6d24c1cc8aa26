package com.zennerel.instrumentalmusic;

/**
 * What a cache service offers its clients: the state of each cached track, keyed by its URI.
 */
public interface CacheHolder {
    /**
     * Told of every status change of a cache entry.
     */
    interface StatusListener {
        /**
         * key is the track URI whose entry changed.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void updateProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState status);

    void setInCache(String key, boolean inCache);

    /**
     * fromUri is the same track URI that the other methods take as key.
     */
    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteFile(String fromUri);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isDownloaded(String key);

    String getCachePath(String key);

    void mergeCache(String fileName);

    void setCurrentFile(String fileName);
}
