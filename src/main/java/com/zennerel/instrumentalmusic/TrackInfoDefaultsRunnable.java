package com.zennerel.instrumentalmusic;

final class TrackInfoDefaultsRunnable implements Runnable
{
	final Audio195680 audio;
	final AudioItem item;

	TrackInfoDefaultsRunnable(Audio195680 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the track info dialog with only the item's own title and description and empty
		// fields elsewhere.
		audio.removeDialog(3);

		audio.resetTrackInfoViews();
		// Unlike Audio195680_TrackInfoCallback, the dialog is prepared before the fields are filled, with
		// updateTrackInfoViews applying them afterwards.
		audio.prepareTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
