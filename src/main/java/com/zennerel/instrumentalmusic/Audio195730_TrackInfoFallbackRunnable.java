/*
 * Fills the owner's track-info dialog from the track alone and shows it: it clears and prepares
 * the dialog, takes the title and description from the track, blanks the artist, album, year and
 * Shoutcast fields, refreshes the views, then marks the info as showing.
 */
package com.zennerel.instrumentalmusic;

final class Audio195730_TrackInfoFallbackRunnable implements Runnable {
    final AudioItem track;
    final Audio195730 owner;

    Audio195730_TrackInfoFallbackRunnable(
            Audio195730 owner,
            AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
