package com.zennerel.instrumentalmusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/** Base of the track-info lookups: the type of each screen's task field, which it cancels. */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

  /** The tag tasks' reading of a source that the retriever has opened. */
  static TrackInfo readTags(MediaMetadataRetriever retriever) {
    // The retriever must already have its data source set. This method only reads tags and neither
    // opens nor releases the retriever.
    TrackInfo info = new TrackInfo();
    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    return info;
  }

  /**
   * Any IOException is printed, not thrown, so calling this from a finally block raises nothing
   * checked.
   */
  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
}
