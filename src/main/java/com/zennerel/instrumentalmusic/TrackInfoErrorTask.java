package com.zennerel.instrumentalmusic;

import android.widget.Toast;

/**
 * A task to handle track information error events for a track.
 */
final class TrackInfoErrorTask implements Runnable {
    Audio195651 outer;
    
    TrackInfoErrorTask(Audio195651 audio195651) {
        outer = audio195651;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is dismissed first so the error toast does not appear behind it.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
