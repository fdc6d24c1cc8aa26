/*
 * Removes the outer object's dialog 3 and shows a long toast, with it as context, saying track
 * information is unavailable.
 */
package com.zennerel.instrumentalmusic;

import android.widget.Toast;

final class Audio195654_TrackInfoErrorRunnable implements Runnable {
	final Audio195654 outer;

	Audio195654_TrackInfoErrorRunnable(Audio195654 audio195654) {
		outer = audio195654;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
