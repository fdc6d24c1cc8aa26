/*
 * Called back with the metadata found for one playlist item, it dismisses dialog 3, copies the
 * item's title and description plus the lookup's artist, album and year into the activity's
 * track-info fields, and then shows dialog 2.
 */
package com.zennerel.instrumentalmusic;

final class Audio195660_TrackInfoCallback implements InfoCallback {
    final Audio195660 activity;
    final AudioItem item;

    Audio195660_TrackInfoCallback(Audio195660 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.hideAdWrapper();
        activity.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.killTrackInfoAsyncTask();
        activity.showingTrackInfo = true;
        activity.showProgressIndicator();
        activity.showDialog(2);
    }
}
