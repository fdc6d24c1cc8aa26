package com.zennerel.instrumentalmusic;

/** What a playlist manager is doing, or how its last job ended. */
public enum PlaylistStatus {
  /**
   * Loading, expanding and saving each have an in-progress value and values for how they ended.
   */
  UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
