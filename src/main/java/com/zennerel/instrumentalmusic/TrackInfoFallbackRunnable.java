/*
 * Closes dialog 3 and stops the show-track-info timer and async task. It then shows dialog 2 with
 * only the item's own title and description, blanking the artist, album, year and shoutcast
 * fields.
 */
package com.zennerel.instrumentalmusic;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio195644 outer;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio195644 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelShowTrackInfoTimer();
        outer.killTrackInfoAsyncTask();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.fillTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
