/*
 * Dismisses dialog 3 of the given Audio195681 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.zennerel.instrumentalmusic;

import android.widget.Toast;

final class Audio195681_TrackInfoErrorRunnable implements Runnable
{
	Audio195681_TrackInfoErrorRunnable(Audio195681 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio195681 audio;
}
