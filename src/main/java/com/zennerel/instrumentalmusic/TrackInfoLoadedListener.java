/*
 * Callback for loaded track info: it closes dialog 3, fills the owner's track-info fields,
 * refreshes the views and opens dialog 2.
 */
package com.zennerel.instrumentalmusic;

final class TrackInfoLoadedListener implements InfoCallback {
    final AudioItem track;
    final Audio195730 owner;

    TrackInfoLoadedListener(
            Audio195730 owner,
            AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = track.title;
        // With a null result, artist, album and year are set to empty strings. Title and
        // description always come from the track itself.
        if(info == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
