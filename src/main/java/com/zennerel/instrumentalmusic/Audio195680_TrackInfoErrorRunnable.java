/*
 * Removes dialog 3 on the Audio195680 activity and shows a long toast saying track info could not
 * be fetched.
 */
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

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
