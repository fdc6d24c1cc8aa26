package com.zennerel.instrumentalmusic;

final class Audio195683_TrackInfoCallback implements InfoCallback {

    final Audio195683 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed first, and dialog 2 is shown only after all track info fields are
        // filled.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // Without details, empty strings replace the fields so no stale values from an earlier
            // track are shown.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio195683_TrackInfoCallback(Audio195683 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
