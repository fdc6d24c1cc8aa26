/*
 * Shows the outer object's dialog 2 with only the item's title and description, leaving artist,
 * album, year and stream text empty, after removing dialog 3 and stopping the lookup task.
 */
package com.zennerel.instrumentalmusic;

final class Audio195596_TrackInfoFallbackRunnable implements Runnable {
    	final Audio195596 outer;
    	final AudioItem item;
    	
    	Audio195596_TrackInfoFallbackRunnable(Audio195596 outer, AudioItem item) {
    		this.outer = outer;
    		this.item = item;
    	}
    	
             @Override
             public final void run() {
             	// Reaches the same fields as a lookup callback that received a null result.
             	outer.removeDialog(3);
            	outer.onPauseTimer();
            	outer.killTrackInfoAsyncTask();
             	outer.trackInfoTitle = item.title;
             	outer.trackInfoArtist = "";
             	outer.trackInfoAlbum = "";
             	outer.trackInfoYear = "";
             	outer.trackInfoShoutcast = "";
             	outer.trackInfoDescription = item.description;
             	outer.ensureTrackInfoPosition();
             	outer.showingTrackInfo = true;
             	outer.showDialog(2);
             }
         }
