/*
 * Closes dialog 3 on the outer object and shows a long toast saying track info couldn't be
 * fetched.
 */
package com.zennerel.instrumentalmusic;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio195644 outer;

    TrackInfoErrorRunnable(Audio195644 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
