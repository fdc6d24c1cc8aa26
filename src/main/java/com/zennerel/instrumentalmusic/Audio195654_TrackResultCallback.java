/*
 * Passes a remote lookup result and its item to the outer object's showTrackInfo; on error codes
 * -3 or -1 it keeps the returned text in lastBad7Html and ignores other codes.
 */
package com.zennerel.instrumentalmusic;

final class Audio195654_TrackResultCallback implements RemoteInfoTask.ResultCallback {
	final Audio195654 outer;
	final AudioItem item;

	Audio195654_TrackResultCallback(Audio195654 audio195654, AudioItem audioitem) {
		outer = audio195654;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		outer.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String html, int returnValue) {
		if (returnValue == -3 || returnValue == -1) {
			outer.lastBad7Html = html;
		}
	}
}
