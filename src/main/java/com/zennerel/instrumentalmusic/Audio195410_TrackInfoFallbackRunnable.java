/*
 * Runnable that opens the track info dialog from the item alone: it closes dialog id 3, takes
 * title and description from the item, sets artist, album, year and stream status text to empty,
 * and shows dialog id 2.
 */
package com.zennerel.instrumentalmusic;

final class Audio195410_TrackInfoFallbackRunnable implements Runnable {
    final Audio195410 activity;
    final AudioItem    item;
    
    Audio195410_TrackInfoFallbackRunnable( final Audio195410 activity, final AudioItem item ){
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run(){
          this.activity.removeDialog( 3 );
          Audio195410.resetTrackInfo( this.activity );
          Audio195410.prepareTrackInfoDialog( this.activity );
          this.activity.trackInfoTitle = this.item.title;
          this.activity.trackInfoArtist = "";
          this.activity.trackInfoAlbum = "";
          this.activity.trackInfoYear = "";
          this.activity.trackInfoShoutcast = "";
          this.activity.trackInfoDescription = this.item.description;
          Audio195410.updateTrackInfoViews( this.activity );
          this.activity.showingTrackInfo = true;
          this.activity.showDialog( 2 );
    }
}
