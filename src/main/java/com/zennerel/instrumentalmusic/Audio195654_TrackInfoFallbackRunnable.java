package com.zennerel.instrumentalmusic;

/**
 * Shows the item's own title and description with empty artist, album and year fields, without any
 * lookup data.
 */
final class Audio195654_TrackInfoFallbackRunnable implements Runnable {
	final Audio195654 outer;
	final AudioItem item;

	Audio195654_TrackInfoFallbackRunnable(Audio195654 audio195654, AudioItem audioitem) {
		outer = audio195654;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, so only dialog 2 is left on screen.
		outer.removeDialog(3);
		outer.refreshAdapter();
		// Here the playback state is saved before the info fields are set, whereas the info callback
		// saves it afterwards.
		outer.savePlaybackState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		// The Shoutcast field is cleared too, so no stream statistics carry over from an earlier
		// result.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.stopTitleBlink();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
