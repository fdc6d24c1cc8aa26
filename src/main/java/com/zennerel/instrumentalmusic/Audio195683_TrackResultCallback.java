package com.zennerel.instrumentalmusic;

final class Audio195683_TrackResultCallback implements RemoteInfoTask.ResultCallback {

    final Audio195683 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(TrackResult trackresult)
    {
        this$0.showTrackInfo(val$item, trackresult);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only error codes -3 and -1 keep the HTML for later; other failures are ignored and leave
        // no user-visible result.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = html;
        }
    }

    Audio195683_TrackResultCallback(Audio195683 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
