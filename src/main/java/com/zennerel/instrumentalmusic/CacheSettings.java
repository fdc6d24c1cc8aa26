package com.zennerel.instrumentalmusic;

/**
 * Cache settings. The app has no settings screen: downloads are always allowed and cached copies
 * always kept.
 */
final class CacheSettings {
    /**
     * Only static helpers; never instantiated.
     */
    private CacheSettings() {
    }

    // Keep cached copies of downloaded tracks
    static boolean isCacheEnabled() {
        return true;
    }

    // Start downloads
    static boolean isDownloadAllowed() {
        return true;
    }
}
