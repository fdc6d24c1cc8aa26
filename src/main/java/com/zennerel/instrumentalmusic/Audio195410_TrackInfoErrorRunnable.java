/*
 * Runnable that ends a failed track info lookup on its activity: it closes dialog id 3 and shows a
 * long toast with the unable_to_get_track_info text.
 */
package com.zennerel.instrumentalmusic;

import android.widget.Toast;

final class Audio195410_TrackInfoErrorRunnable implements Runnable {
    final Audio195410 activity;
    
    Audio195410_TrackInfoErrorRunnable( final Audio195410 activity ){
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run(){
          // Closes dialog 3 and reports that track info is unavailable.
          this.activity.removeDialog( 3 );
          Toast.makeText( this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
