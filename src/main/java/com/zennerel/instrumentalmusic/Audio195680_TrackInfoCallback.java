/*
 * Fills the track-info fields of an Audio195680 activity from a TrackInfo result: it removes
 * dialog 3, refreshes the views with the item's title and description plus the fetched details,
 * then shows dialog 2.
 */
package com.zennerel.instrumentalmusic;

final class Audio195680_TrackInfoCallback implements InfoCallback
{
	final Audio195680 audio;
	final AudioItem item;

	Audio195680_TrackInfoCallback(Audio195680 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);

		audio.resetTrackInfoViews();

		audio.trackInfoTitle = item.title;

		// A null trackInfo still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();

		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
