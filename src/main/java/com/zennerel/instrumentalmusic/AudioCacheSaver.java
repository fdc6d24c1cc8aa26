/*
 * Writes an in-memory cache index to the app's private storage on the IntentService worker thread,
 * in the foreground, then broadcasts the outcome. IntentService queues requests, so saves of this
 * service run one after another. The static write is also what the updater calls to save an index
 * it has changed.
 */
package com.zennerel.instrumentalmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache index stashed under FILENAME (AudioCacheService.getCacheMap) to the app's
 * private file of that name. Reports SAVED, CANCELLED (nothing stashed) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FILENAME");
        // Null means nothing is stashed under this name, which the code reports as CANCELLED and
        // does not treat as an error.
        final AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        if (audioCacheMap == null) {
            result = "CANCELLED";
        } else {
            try {
                write(this, fileName, audioCacheMap);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Unlike the loader and updater broadcasts, this one carries only FILENAME and does not
        // copy the request's other extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.zennerel.instrumentalmusic.AudioCacheSaver.broadcast." + result)
                        .putExtra("com.zennerel.instrumentalmusic.extra.FILENAME", fileName));
    }

    static void write(final Context context, final String fileName, final AudioCacheMap audioCacheMap) throws IOException {
        // MODE_PRIVATE replaces any earlier file of this name, and try-with-resources closes the
        // stream even when writeObject throws.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, MODE_PRIVATE))) {
            // The status and delete listeners are transient fields, so they are not written, and
            // an index read back has both null.
            out.writeObject(audioCacheMap);
        }
    }
}
