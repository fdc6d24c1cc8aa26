/*
 * Opens dialog 2 from the item alone: after dismissing dialog 3 it sets the title and description
 * and leaves artist, album, year and Shoutcast text empty.
 */
package com.zennerel.instrumentalmusic;

final class Audio195660_TrackInfoFallbackRunnable implements Runnable {
    final Audio195660 activity;
    final AudioItem item;

    Audio195660_TrackInfoFallbackRunnable(Audio195660 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideAdWrapper();
        // The progress indicator is shown here before the fields are filled, whereas the callback
        // shows it just before dialog 2.
        activity.showProgressIndicator();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.killTrackInfoAsyncTask();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
