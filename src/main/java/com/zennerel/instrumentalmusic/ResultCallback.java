package com.zennerel.instrumentalmusic;

/**
 * A callback to handle track information completion events.
 */
final class ResultCallback implements RemoteInfoTask.ResultCallback {
    Audio195651 outer;
    
    AudioItem item;
    
    ResultCallback(Audio195651 audio195651, AudioItem audioItem) {
        outer = audio195651;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        outer.showTrackInfo(item, trackResult);
    }
    
    @Override
    public final void onError(String url, int error) {
        boolean trackError = false;
        // Only error codes -3 and -1 keep the stream's URL; other codes are ignored.
        if (error == -3) {
            trackError = true;
        } else if (error == -1) {
            trackError = true;
        }
        if (trackError) {
            // The URL is stored on the activity, overwriting any earlier value.
            outer.lastBadHtml = url;
        }
    }
}
