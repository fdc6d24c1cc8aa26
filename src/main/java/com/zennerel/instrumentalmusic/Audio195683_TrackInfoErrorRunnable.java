package com.zennerel.instrumentalmusic;

import android.widget.Toast;

final class Audio195683_TrackInfoErrorRunnable
    implements Runnable {

    final Audio195683 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, com.zennerel.instrumentalmusic.R.string.unable_to_get_track_info, 1).show();
    }

    Audio195683_TrackInfoErrorRunnable(Audio195683 audio)
    {
        this$0 = audio;
    }
}
