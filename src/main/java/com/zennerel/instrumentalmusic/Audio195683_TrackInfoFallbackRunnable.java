/*
 * Opens the track info dialog without any looked-up details. After removing dialog 3 and resetting
 * the activity's track info, it fills only the item's title and description. It empties artist,
 * album, year and shoutcast, marks the info as showing and shows dialog 2.
 */
package com.zennerel.instrumentalmusic;

final class Audio195683_TrackInfoFallbackRunnable
    implements Runnable {

    final Audio195683 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    Audio195683_TrackInfoFallbackRunnable(Audio195683 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }
}
