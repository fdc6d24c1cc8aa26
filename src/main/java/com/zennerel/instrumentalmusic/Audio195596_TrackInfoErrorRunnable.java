/*
 * Removes the outer object's dialog 3 and shows a long toast, with it as context, saying track
 * information could not be fetched.
 */
package com.zennerel.instrumentalmusic;

import android.widget.Toast;

  final class Audio195596_TrackInfoErrorRunnable implements Runnable {
       final Audio195596 outer;
       
       Audio195596_TrackInfoErrorRunnable(Audio195596 outer) {
   		this.outer = outer;
   	}
       
    @Override
    public final void run() {
   	 outer.removeDialog(3);
   	 Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
