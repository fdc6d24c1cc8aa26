package com.zennerel.instrumentalmusic;

/** Receives a tag lookup on the main thread; info is null when no tags could be read. */
interface InfoCallback {
  /**
   * Must cope with null, which FileInfoTask sends for any unreadable source.
   */
  void onTrackInfo(TrackInfo info);
}
