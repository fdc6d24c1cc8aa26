package com.zennerel.instrumentalmusic;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable every half second on the main thread, to blink a view while playback is paused. */
public class BlinkTimer {

  /**
   * Half a second, both before the first tick and between ticks.
   */
  private static final int PERIOD_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;

  public BlinkTimer(final Runnable runnable) {
    tick = new Runnable() {
      @Override
      public void run() {
        runnable.run();
        // Reposts itself after each run, so ticks go on until stop() removes the pending post.
        handler.postDelayed(this, PERIOD_MS);
      }
    };
  }

  public void start() {
    // Removing first means a repeated start() restarts the delay instead of running two chains of
    // ticks.
    handler.removeCallbacks(tick);
    handler.postDelayed(tick, PERIOD_MS);
  }

  public void stop() {
    handler.removeCallbacks(tick);
  }
}
