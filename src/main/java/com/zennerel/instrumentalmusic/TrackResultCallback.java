package com.zennerel.instrumentalmusic;

final class TrackResultCallback implements RemoteInfoTask.ResultCallback {
    final Audio195644 outer;
    final AudioItem item;

    TrackResultCallback(Audio195644 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        outer.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the stream's URL; other failure codes are dropped
        // silently.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = url;
        }
    }
}
