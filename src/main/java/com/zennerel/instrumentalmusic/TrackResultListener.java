package com.zennerel.instrumentalmusic;

/**
 * Callback for a remote track lookup; a result is shown on the owner, and only errors -3 and -1
 * keep the stream's URL.
 */
final class TrackResultListener implements RemoteInfoTask.ResultCallback {
    final AudioItem track;
    final Audio195730 owner;

    TrackResultListener(
            Audio195730 owner,
            AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onResult(TrackResult result) {
        owner.showTrackInfo(
                track,
                result);
    }


    @Override
    public final void onError(String url, int errorType) {
        switch (errorType) {
            case -3:
                // fall-through
            case -1:
                // Keeps the URL on the owner; every other error type is dropped with no effect.
                owner.lastBadHtml = url;
                break;

            default:
                break;
        }
    }

}
