package com.zennerel.instrumentalmusic;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a file or URL and hands them to the callback on the main thread (null if unreadable). */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
  private final InfoCallback callback;

  FileInfoTask(InfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // A bad path or unreadable source throws a RuntimeException, which gives null.
      retriever.setDataSource(uris[0]);
      return readTags(retriever);
    }
    catch (RuntimeException e) {
      return null;
    }
    finally {
      // Runs on success and failure alike.
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
