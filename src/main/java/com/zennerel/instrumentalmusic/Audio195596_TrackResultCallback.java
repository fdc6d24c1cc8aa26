/*
 * Hands a remote metadata lookup back to the outer object: a result goes to
 * onDownloadTrackInfoResult with the item, and for error codes -1 and -3 the returned text is kept
 * in lastBadHtml.
 */
package com.zennerel.instrumentalmusic;

final class Audio195596_TrackResultCallback implements RemoteInfoTask.ResultCallback {
	final Audio195596 outer;
	final AudioItem item;
	
	Audio195596_TrackResultCallback(Audio195596 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
        @Override
        public final void onResult(TrackResult resp) {
            outer.onDownloadTrackInfoResult(item, resp);
        }

        @Override
        public final void onError(String s1, int i1) {
         // Any other error code is ignored.
         switch (i1) {
         case -1: 
         case -3: 
        	 outer.lastBadHtml = s1;
        	 break;
         }
            
        }
    }
