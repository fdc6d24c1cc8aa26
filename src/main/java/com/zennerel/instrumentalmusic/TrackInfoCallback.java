/*
 * When track info arrives, closes dialog 3, cancels the show-track-info timer and async task, and
 * copies the item's title and description and the info's artist, album and year into the outer
 * object. A null info blanks those three fields. It then fills the track info and shows dialog 2.
 */
package com.zennerel.instrumentalmusic;

final class TrackInfoCallback implements InfoCallback {
    final Audio195644 outer;
    final AudioItem item;

    TrackInfoCallback(Audio195644 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.cancelShowTrackInfoTimer();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.fillTrackInfo();
        outer.showingTrackInfo = true;
        outer.killTrackInfoAsyncTask();
        outer.showDialog(2);
    }
}
