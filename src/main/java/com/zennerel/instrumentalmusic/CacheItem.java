package com.zennerel.instrumentalmusic;

import java.io.Serializable;

/**
 * One entry of the cache index: the state of a track and its cached file.
 */
public class CacheItem implements Serializable {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    // The file is downloaded and kept
    public boolean inCache;
    // Absolute path of the cached file
    public String filePath;
    /**
     * A new item, including one from empty(), has state NONE, is not in the cache, has no path and
     * position 0.
     */
    public CacheState state = CacheState.NONE;
    // Playback position
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
