package com.zennerel.instrumentalmusic;

import android.widget.Toast;

final class Audio195683_TrackInfoErrorRunnable
    implements Runnable {

    final Audio195683 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio195683_TrackInfoErrorRunnable(Audio195683 audio)
    {
        this$0 = audio;
    }
}
