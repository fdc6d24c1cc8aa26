/*
 * Routes the outcome of a remote lookup. A result goes to the activity's showTrackInfo together
 * with the item. An error only records the returned html in lastBadHtml, and only for codes -3 and
 * -1.
 */
package com.zennerel.instrumentalmusic;

final class Audio195683_TrackResultCallback implements RemoteInfoTask.ResultCallback {

    final Audio195683 audio;
    final AudioItem item;

    @Override
    public final void onResult(TrackResult trackresult)
    {
        this.audio.showTrackInfo(this.item, trackresult);
    }

    @Override
    public final void onError(String html, int code)
    {
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = html;
        }
    }

    Audio195683_TrackResultCallback(Audio195683 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }
}
