package com.zennerel.instrumentalmusic;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings, kept in the default shared preferences. */
public class PodcastPreferences {

  public static PlayerType getPlayerType(Context context) {
    // A stored name no longer in PlayerType makes valueOf throw IllegalArgumentException.
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("player_type", PlayerType.STREAM.name()));
  }
}
