/*
 * Posted when track details cannot be fetched: it removes dialog 3 and shows the
 * unable_to_get_track_info message in a long toast.
 */
package com.zennerel.instrumentalmusic;

import android.widget.Toast;

final class Audio195683_TrackInfoErrorRunnable
    implements Runnable {

    final Audio195683 audio;

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio195683_TrackInfoErrorRunnable(Audio195683 audio)
    {
        this.audio = audio;
    }
}
