/*
 * Handles the metadata found for one item: it dismisses dialog 3, calls resetTrackInfo, fills the
 * Audio195681 track-info fields from the item and the result, pushes them to the views with
 * updateTrackInfoViews, and shows dialog 2.
 */
package com.zennerel.instrumentalmusic;

final class Audio195681_TrackInfoCallback implements InfoCallback
{
	Audio195681_TrackInfoCallback(Audio195681 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings, so only title and
		// description carry text.
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		// The flag is set before prepareTrackInfoDialog runs, unlike the fallback runnable, which calls
		// prepareTrackInfoDialog before setting it.
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}

	final Audio195681 audio;

	final AudioItem item;
}
