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
   	 // The literal 1 is passed as the toast duration.
   	 Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
