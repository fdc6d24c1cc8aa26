package com.zennerel.instrumentalmusic;

/** A live stream's status, from the server's SHOUTcast status page (/7.html). */
final class TrackResult {
  /**
   * This one instance is shared by every caller of empty(), so its fields must never be changed.
   */
  private static final TrackResult EMPTY = new TrackResult();

  int currentListeners;
  int online;
  int peakListeners;
  int maxListeners;
  int uniqueListeners;
  int bitrate;
  /**
   * The title starts as "" rather than null, so getStreamTitle on the empty result returns "".
   */
  String streamTitle = "";

  /** The one result that stands for "no status"; the screens compare with it by identity. */
  static TrackResult empty() {
    return EMPTY;
  }

  String getStreamTitle() {
    return streamTitle;
  }
}
