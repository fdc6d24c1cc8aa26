package com.zennerel.instrumentalmusic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast status page (/7.html, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle")
 * and hands the parsed status to the callback on the main thread.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackResult> {

  /** Called on the main thread: onError (for a failed lookup) first, then always onResult. */
  interface ResultCallback {
    void onResult(TrackResult result);

    /** url is the requested stream's; code -3: no page could be had, -1: the page is unusable. */
    void onError(String url, int code);
  }

  private static final int TIMEOUT_MS = 10000;

  private final ResultCallback callback;
  private String url;
  private int error;

  RemoteInfoTask(ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackResult doInBackground(String... urls) {
    url = urls[0];
    StringBuilder page = new StringBuilder();
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      // SHOUTcast sends its pages, rather than the stream, to a browser
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          // Lines are joined without separators.
          page.append(line);
        }
      }
      finally {
        connection.disconnect();
      }
    }
    catch (IOException e) {
      // Connect failures, timeouts and HTTP error statuses all end up here.
      error = -3;
      return TrackResult.empty();
    }

    int start = page.indexOf("<body>");
    int end = page.indexOf("</body>", start);
    // The limit of 7 keeps commas in the song title: "1,1,5,100,3,128,A, B" gives the title "A,
    // B". The offset 6 skips "<body>".
    String[] fields = start < 0 || end < 0 ? new String[0] : page.substring(start + 6, end).split(",", 7);
    try {
      TrackResult result = new TrackResult();
      result.currentListeners = Integer.parseInt(fields[0].trim());
      result.online = Integer.parseInt(fields[1].trim());
      result.peakListeners = Integer.parseInt(fields[2].trim());
      result.maxListeners = Integer.parseInt(fields[3].trim());
      result.uniqueListeners = Integer.parseInt(fields[4].trim());
      result.bitrate = Integer.parseInt(fields[5].trim());
      result.streamTitle = fields[6];
      return result;
    }
    catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
      error = -1;
      return TrackResult.empty();
    }
  }

  @Override
  protected void onPostExecute(TrackResult result) {
    if (error != 0) {
      callback.onError(url, error);
    }
    // Always called, with an empty result after an error.
    callback.onResult(result);
  }
}
