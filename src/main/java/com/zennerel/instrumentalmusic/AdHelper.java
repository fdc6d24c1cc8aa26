package com.zennerel.instrumentalmusic;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service, which is not rebuilt here: it shows no ad. */
public class AdHelper {

  /**
   * Leaves the layout untouched; no ad is loaded or shown.
   */
  public static void load(Activity activity, LinearLayout adLayout) {
  }

  /**
   * Does nothing.
   */
  public static void resume() {
  }
}
