package com.zennerel.instrumentalmusic;

import android.content.Context;

/** The source the screens name in their "listening to" texts: the app's own label. */
public class AccentColors {

  /** Returns the string resource of the source name. */
  public static int resolve(Context context) {
    // labelRes is 0 when the manifest label is a literal string rather than a resource reference.
    return context.getApplicationInfo().labelRes;
  }

  public static String getSourceName(Context context, int id) {
    return context.getString(id);
  }
}
