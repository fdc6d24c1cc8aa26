/*
 * Downloads one URI per start request. The connection is opened on the main thread and stored in
 * running, and a new thread then streams it into TO_PATH. The running map is shared between the
 * two: a CANCEL removes the entry, and the worker checks after each read that the map still holds
 * its own connection. A later request for the same URI replaces the entry, and this also stops the
 * older download. Each outcome is sent as a local broadcast that copies all the request's extras.
 */
package com.zennerel.instrumentalmusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URI over HTTP into a file, each download on its own thread. Reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR through the local broadcast manager, echoing the
 * request's extras. The action CANCEL stops the download of its FROM_URI.
 */
public class FileDownloader extends Service {
    // Running downloads by source URI; CANCEL removes one
    private final ConcurrentHashMap<String, HttpURLConnection> running = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(final Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String fromUri = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.FROM_URI");
        if ("com.zennerel.instrumentalmusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The download sees it after its next read
            running.remove(fromUri);
            return START_NOT_STICKY;
        }
        try {
            // For HTTP, openConnection sends nothing yet. An IOException here, such as a malformed
            // URL, is reported at once and no thread is started.
            final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // put replaces any entry for the same URI. The older worker then fails its identity
            // check and ends as CANCELLED.
            running.put(fromUri, connection);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent, fromUri, connection);
                }
            }).start();
        } catch (IOException e) {
            send(result(intent, "ERROR").putExtra("com.zennerel.instrumentalmusic.extra.ERROR_MESSAGE", e.toString()));
        }
        return START_NOT_STICKY;
    }

    private void download(final Intent request, final String fromUri, final HttpURLConnection connection) {
        final File file = new File(request.getStringExtra("com.zennerel.instrumentalmusic.extra.TO_PATH"));
        final ArrayList<String> unacceptable
                = request.getStringArrayListExtra("com.zennerel.instrumentalmusic.extra.UNACCEPTABLE_MIME_TYPES");
        // An existing file is refused before any request is sent. The two-argument remove leaves
        // in place an entry that a newer request for this URI has stored.
        if (file.exists() && !request.getBooleanExtra("com.zennerel.instrumentalmusic.extra.OVERWRITE", false)) {
            running.remove(fromUri, connection);
            send(result(request, "ERROR").putExtra("com.zennerel.instrumentalmusic.extra.ERROR_MESSAGE", "File exists: " + file));
            return;
        }
        try {
            connection.setRequestProperty("Accept", request.getStringExtra("com.zennerel.instrumentalmusic.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request, so the Accept header must be set before it.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            // Only the media type before ';' is compared: "audio/mpeg; charset=x" is checked as
            // "audio/mpeg". The match is exact and case-sensitive.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable type: " + type);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            send(result(request, "DOWNLOADING"));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                long done = 0;
                long lastReport = 0;
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // The check comes before the write, so a cancelled download writes no more
                    // data.
                    if (running.get(fromUri) != connection) throw new IOException("Cancelled");
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress reports a second
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        send(result(request, "PROGRESS")
                                .putExtra("com.zennerel.instrumentalmusic.extra.PROGRESS_BYTES", done)
                                .putExtra("com.zennerel.instrumentalmusic.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // This is reached only once read returns -1, that is, after the whole body has been
            // written.
            running.remove(fromUri, connection);
            send(result(request, "DOWNLOADED"));
        } catch (IOException e) {
            // Any failure after the existence check, a cancel included, deletes the file at
            // TO_PATH.
            file.delete();
            // remove returns false when the entry is already gone or holds a newer connection,
            // which means the download was cancelled. A true result means this download still
            // owned the entry, so the exception is reported as an ERROR.
            if (!running.remove(fromUri, connection)) {
                send(result(request, "CANCELLED"));
            } else {
                send(result(request, "ERROR").putExtra("com.zennerel.instrumentalmusic.extra.ERROR_MESSAGE", e.toString()));
            }
        }
    }

    /**
     * A result broadcast carrying the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
     * AUTOPLAY, AUTOPLAY_INTENT).
     */
    private static Intent result(final Intent request, final String name) {
        // Receivers tell downloads apart by the copied FROM_URI extra.
        return new Intent("com.zennerel.instrumentalmusic.FileDownloader.broadcast." + name).putExtras(request);
    }

    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
