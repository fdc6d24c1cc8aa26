/*
 * Fills the outer object's track-info fields from a metadata lookup result and shows its dialog 2.
 * Before that it removes dialog 3, pauses its timer and stops the lookup task.
 */
package com.zennerel.instrumentalmusic;

final class Audio195596_TrackInfoCallback implements InfoCallback {
	final Audio195596 outer;
	final AudioItem item;
	
	Audio195596_TrackInfoCallback(Audio195596 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	              
        @Override
        public final void onTrackInfo(TrackInfo info) {
        	outer.removeDialog(3);
        	outer.onPauseTimer();
        	outer.trackInfoTitle = item.title;
        	
        	// A null result still opens the dialog, with artist, album and year empty and only the
        	// item's title and description set.
        	if (info != null) {
        		outer.trackInfoArtist = info.artist;
        		outer.trackInfoAlbum = info.album;
        		outer.trackInfoYear = info.year;
        	} else
        	{
        		outer.trackInfoArtist = "";
        		outer.trackInfoAlbum = "";
        		outer.trackInfoYear = "";
        	}
        	
        	outer.trackInfoShoutcast = "";
        	outer.trackInfoDescription = item.description;
        	outer.ensureTrackInfoPosition();
        	outer.showingTrackInfo = true;
        	outer.killTrackInfoAsyncTask();
        	outer.showDialog(2);
        }
    }
