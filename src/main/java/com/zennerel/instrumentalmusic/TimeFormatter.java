package com.zennerel.instrumentalmusic;

/** Formats a play time for the current-time and duration views. */
public class TimeFormatter {

  /** Returns the time in milliseconds as minutes and two-digit seconds, e.g. "3:07". */
  public static String format(int millis) {
    int seconds = millis / 1000;
    // Example: 187000 ms is 187 s, which gives "3:07". Minutes have no upper limit, so 3725000 ms
    // gives "62:05".
    return (seconds / 60) + ":" + String.format(java.util.Locale.US, "%02d", seconds % 60);
  }
}
