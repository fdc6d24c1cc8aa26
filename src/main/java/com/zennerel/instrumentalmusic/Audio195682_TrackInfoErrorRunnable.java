package com.zennerel.instrumentalmusic;

import android.widget.Toast;

/**
 * Posted in place of the info dialog when the track info cannot be read.
 */
final class Audio195682_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio195682 audio;

  Audio195682_TrackInfoErrorRunnable(Audio195682 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is closed first so the toast shows on its own.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
