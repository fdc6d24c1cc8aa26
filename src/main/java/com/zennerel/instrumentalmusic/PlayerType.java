package com.zennerel.instrumentalmusic;

/** How the player gets its audio. */
public enum PlayerType {
  /**
   * PodcastPreferences stores this name and reads it back with valueOf, so renaming it breaks
   * saved settings.
   */
  STREAM
}
