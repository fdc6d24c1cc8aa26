/*
 * Reads an asset's media tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the descriptor's offset and length, readTags builds the result, and onPostExecute hands it to
 * the callback.
 */
package com.zennerel.instrumentalmusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads an asset's tags and hands them to the callback on the main thread (null if unreadable). */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  private final InfoCallback callback;

  AssetInfoTask(InfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    // Only the first descriptor is read, and try-with-resources closes it even when reading fails.
    try (AssetFileDescriptor file = files[0]) {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      return readTags(retriever);
    }
    catch (IOException | RuntimeException e) {
      return null;
    }
    finally {
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
