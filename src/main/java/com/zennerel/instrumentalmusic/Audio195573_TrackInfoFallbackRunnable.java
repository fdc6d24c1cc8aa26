/*
 * Runnable that shows the track info dialog with what the item itself holds: dialog id 3 is
 * closed, title and description come from the item, artist, album, year and stream status are
 * emptied, and dialog id 2 opens.
 */
package com.zennerel.instrumentalmusic;

final class Audio195573_TrackInfoFallbackRunnable implements Runnable {
    final Audio195573 activity;
    final AudioItem    item;
    
    Audio195573_TrackInfoFallbackRunnable( final Audio195573 activity, final AudioItem item ){
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run(){
          this.activity.removeDialog( 3 );
          Audio195573.resetTrackInfo( this.activity );
          Audio195573.prepareTrackInfoDialog( this.activity );
          this.activity.trackInfoTitle = this.item.title;
          this.activity.trackInfoArtist = "";
          this.activity.trackInfoAlbum = "";
          this.activity.trackInfoYear = "";
          this.activity.trackInfoShoutcast = "";
          this.activity.trackInfoDescription = this.item.description;
          Audio195573.updateTrackInfoViews( this.activity );
          this.activity.showingTrackInfo = true;
          this.activity.showDialog( 2 );
    }
}
