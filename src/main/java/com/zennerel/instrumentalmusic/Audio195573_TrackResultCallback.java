/*
 * Callback that carries a RemoteInfoTask outcome to its activity: a TrackResult is passed with the
 * stored item to the static showTrackInfo.
 */
package com.zennerel.instrumentalmusic;

final class Audio195573_TrackResultCallback implements RemoteInfoTask.ResultCallback {
    final Audio195573 activity;
    final AudioItem    item;
    
    Audio195573_TrackResultCallback( final Audio195573 activity, final AudioItem item ){
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult( final TrackResult tr ){
          Audio195573.showTrackInfo( this.activity, this.item, tr );
    }
    
    @Override
    public final void onError( final String s, final int i ){
          switch( i ){
          // On error, the text is kept in lastBadHtml only for codes -1 and -3; other codes are
          // ignored.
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
