/*
 * Dismisses dialog 3 of the given Audio195660 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.zennerel.instrumentalmusic;

import android.widget.Toast;

final class Audio195660_TrackInfoErrorRunnable implements Runnable {
    final Audio195660 activity;

    Audio195660_TrackInfoErrorRunnable(Audio195660 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
