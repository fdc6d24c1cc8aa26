/*
 * Turns the result of a track details lookup into the track info dialog. It removes dialog 3 and
 * resets the activity's track info. It then copies the item's title and description, and the
 * result's artist, album and year, into the activity's fields. Finally it marks the info as
 * showing and shows dialog 2.
 */
package com.zennerel.instrumentalmusic;

final class Audio195683_TrackInfoCallback implements InfoCallback {

    final Audio195683 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year fields.
        if (trackinfo != null)
        {
            this.audio.trackInfoArtist = trackinfo.artist;
            this.audio.trackInfoAlbum = trackinfo.album;
            this.audio.trackInfoYear = trackinfo.year;
        } else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }

    Audio195683_TrackInfoCallback(Audio195683 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }
}
