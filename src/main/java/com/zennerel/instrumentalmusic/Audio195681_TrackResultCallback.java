/*
 * Relays a remote lookup's result for one item to showTrackInfo; on error it records the given
 * location as lastBadHtml, but only for error types -3 and -1.
 */
package com.zennerel.instrumentalmusic;

final class Audio195681_TrackResultCallback implements RemoteInfoTask.ResultCallback
{
	Audio195681_TrackResultCallback(Audio195681 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult trackResult)
	{
		this.audio.showTrackInfo(this.item, trackResult);
	}
		
	@Override
	public final void onError(String htmlLocation, int errorType)
	{
		switch (errorType)
		{
			case -3: 
			case -1: 
				this.audio.lastBadHtml = htmlLocation;
				break;
		}
	}

	final Audio195681 audio;

	final AudioItem item;
}
