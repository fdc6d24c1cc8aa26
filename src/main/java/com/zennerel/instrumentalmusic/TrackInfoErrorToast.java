/*
 * When run, closes the owner's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.zennerel.instrumentalmusic;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio195730 owner;

    TrackInfoErrorToast(Audio195730 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
