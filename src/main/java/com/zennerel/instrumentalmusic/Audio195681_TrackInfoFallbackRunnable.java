/*
 * Opens dialog 2 from the item alone: after dismissing dialog 3 and preparing the dialog, it fills
 * title and description, empties artist, album, year and Shoutcast text, and updates the views.
 */
package com.zennerel.instrumentalmusic;

final class Audio195681_TrackInfoFallbackRunnable implements Runnable
{
	Audio195681_TrackInfoFallbackRunnable(Audio195681 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
	
	final Audio195681 audio;

	final AudioItem item;
}
