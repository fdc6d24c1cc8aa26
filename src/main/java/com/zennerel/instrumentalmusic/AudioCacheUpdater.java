package com.zennerel.instrumentalmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache index AUDIO_CACHE_FILENAME, which
 * is not the current one, and saves that index. Reports SAVED or ERROR with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.KEY");
        String result = "SAVED";
        try {
            // The index as stashed in memory, else as saved, else a new one
            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
            final File file = getFileStreamPath(fileName);
            if (audioCacheMap == null) {
                // A missing file gives a new index with no delete listener. An unreadable file
                // makes the whole request ERROR before anything is written.
                audioCacheMap = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            }
            // The path is stored before the state, so a status listener told of DOWNLOADED finds
            // the path already set.
            audioCacheMap.setCachePath(key, intent.getStringExtra("com.zennerel.instrumentalmusic.extra.PATH"));
            audioCacheMap.setInCache(key, true);
            audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, audioCacheMap);
        } catch (Exception e) {
            result = "ERROR";
        }
        // All request extras go back, so the receiver still has AUTOPLAY and AUTOPLAY_INTENT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.zennerel.instrumentalmusic.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
