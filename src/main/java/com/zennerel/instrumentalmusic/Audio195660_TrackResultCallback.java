/*
 * Passes a remote lookup's result for one item to processSuccessfulTrackInfoResponse; on error it
 * stores the given string as lastBadHtml only for codes -3 and -1 and ignores all others.
 */
package com.zennerel.instrumentalmusic;

final class Audio195660_TrackResultCallback implements RemoteInfoTask.ResultCallback {
    final Audio195660 activity;
    final AudioItem item;

    Audio195660_TrackResultCallback(Audio195660 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult response) {
        activity.processSuccessfulTrackInfoResponse(item, response);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            activity.lastBadHtml = str;
        }
    }
}
