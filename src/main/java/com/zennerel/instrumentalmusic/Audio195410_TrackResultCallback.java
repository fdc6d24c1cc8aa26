/*
 * Result callback that routes a RemoteInfoTask outcome back to its activity: a TrackResult goes,
 * with the stored item, to the activity's static showTrackInfo.
 */
package com.zennerel.instrumentalmusic;

final class Audio195410_TrackResultCallback implements RemoteInfoTask.ResultCallback {
    final Audio195410 activity;
    final AudioItem    item;
    
    Audio195410_TrackResultCallback( final Audio195410 activity, final AudioItem item ){
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult( final TrackResult tr ){
          Audio195410.showTrackInfo( this.activity, this.item, tr );
    }
    
    @Override
    public final void onError( final String s, final int i ){
          switch( i ){
          // An error only records its text in lastBadHtml, and only for codes -1 and -3; any other
          // code is dropped.
          case -1:
          case -3:{
              this.activity.lastBadHtml = s;
              break;
          }
          default: {
              break;
          }
          }
    }
}
