package com.zennerel.instrumentalmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * Reads the cache index file FILENAME from the app's private files and stashes it under that name
 * (AudioCacheService.putCacheMap). Reports LOADED, FILE_NOT_FOUND or ERROR with the request's
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FILENAME");
        final File file = getFileStreamPath(fileName);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(fileName, read(file));
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        // putExtras copies the whole request, so receivers get FILENAME and MERGE_AND_DELETE back
        // as they were sent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.zennerel.instrumentalmusic.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }

    /**
     * Also used by AudioCacheUpdater. This throws if the file does not hold an AudioCacheMap.
     */
    static AudioCacheMap read(final File file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (AudioCacheMap) in.readObject();
        }
    }
}
