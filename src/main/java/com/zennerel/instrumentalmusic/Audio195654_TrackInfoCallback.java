/*
 * Fills the outer object's track-info fields from a metadata lookup result and shows dialog 2.
 * Before that it clears the lookup task, item and scroll offset and refreshes the adapter, and it
 * saves playback state afterwards.
 */
package com.zennerel.instrumentalmusic;

final class Audio195654_TrackInfoCallback implements InfoCallback {
	final Audio195654 outer;
	final AudioItem item;

	Audio195654_TrackInfoCallback(Audio195654 audio195654, AudioItem audioitem) {
		outer = audio195654;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.gettingTrackInfoItem = null; outer.trackInfoScrollY = 0;
		outer.refreshAdapter();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.stopTitleBlink();
		outer.showingTrackInfo = true;
		outer.savePlaybackState();
		outer.showDialog(2);
	}
}
