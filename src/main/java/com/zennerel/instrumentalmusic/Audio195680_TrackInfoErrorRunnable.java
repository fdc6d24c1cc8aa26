package com.zennerel.instrumentalmusic;

import android.widget.Toast;

final class Audio195680_TrackInfoErrorRunnable implements Runnable
{
	final Audio195680 audio;

	Audio195680_TrackInfoErrorRunnable(Audio195680 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);

		int errorMessageResId = R.string.unable_to_get_track_info;
		// The value 1 is the same as Toast.LENGTH_LONG.
		Toast.makeText(audio, errorMessageResId, 1).show();
	}
}
