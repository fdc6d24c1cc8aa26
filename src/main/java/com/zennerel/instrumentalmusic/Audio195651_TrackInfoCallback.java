/*
 * Takes the result of a track-info lookup, copies it and the item's title and description into the
 * activity's track-info fields, and then replaces dialog 3 with dialog 2. The fields are reset and
 * rewritten before updateTrackInfoViews and showDialog run, so the dialog never shows values from
 * an earlier track.
 */
package com.zennerel.instrumentalmusic;

/**
 * A callback to handle track information completion events.
 */
final class Audio195651_TrackInfoCallback implements InfoCallback {
    Audio195651 outer;
    
    AudioItem item;
    
    Audio195651_TrackInfoCallback(Audio195651 audio195651, AudioItem audioItem) {
        outer = audio195651;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            // A null result still opens the dialog, with artist, album and year left blank.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
