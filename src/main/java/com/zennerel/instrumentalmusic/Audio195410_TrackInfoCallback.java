/*
 * Takes the track details fetched for one audio item and copies them into the activity's
 * track-info fields, then refreshes the views and shows the track-info dialog. The title and
 * description always come from the item; the artist, album and year come from the result.
 */
package com.zennerel.instrumentalmusic;

final class Audio195410_TrackInfoCallback implements InfoCallback {
    final Audio195410 activity;
    final AudioItem    item;
    
    Audio195410_TrackInfoCallback( final Audio195410 activity, final AudioItem item ){
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo( final TrackInfo ti ){
          // Dialog 3 is closed before the fields are reset, and dialog 2 opens only after all
          // fields are filled.
          this.activity.removeDialog( 3 );
          Audio195410.resetTrackInfo( this.activity );
          this.activity.trackInfoTitle = this.item.title;
          if( ti != null ){
              this.activity.trackInfoArtist = ti.artist;
              this.activity.trackInfoAlbum = ti.album;
              this.activity.trackInfoYear = ti.year;
          }
           else {
              // A null result leaves these fields as empty strings rather than null.
              this.activity.trackInfoArtist = "";
              this.activity.trackInfoAlbum = "";
              this.activity.trackInfoYear = "";
          }
          this.activity.trackInfoShoutcast = "";
          this.activity.trackInfoDescription = this.item.description;
          Audio195410.updateTrackInfoViews( this.activity );
          // The flag is set before the dialog is prepared and shown.
          this.activity.showingTrackInfo = true;
          Audio195410.prepareTrackInfoDialog( this.activity );
          this.activity.showDialog( 2 );
    }
}
