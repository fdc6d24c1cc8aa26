package com.zennerel.instrumentalmusic;

/** Tags of a track, read by AssetInfoTask and FileInfoTask; a missing tag stays null. */
final class TrackInfo {
  String artist;
  String album;
  /**
   * The year stays as the retriever's text and is not parsed into a number.
   */
  String year;
}
