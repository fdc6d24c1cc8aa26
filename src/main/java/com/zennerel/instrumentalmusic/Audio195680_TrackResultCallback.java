/*
 * Passes a successful track lookup to Audio195680.showTrackInfo with the item it was created for;
 * on error it only keeps the returned HTML.
 */
package com.zennerel.instrumentalmusic;

final class Audio195680_TrackResultCallback implements RemoteInfoTask.ResultCallback
{
	final Audio195680 audio;
	final AudioItem item;

	Audio195680_TrackResultCallback(Audio195680 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int responseCode)
	{
		// Other codes leave lastBadHtml untouched, so it holds the HTML from the latest -3 or -1
		// failure.
		if (responseCode == -3 || responseCode == -1)
			audio.lastBadHtml = html;
	}
}
