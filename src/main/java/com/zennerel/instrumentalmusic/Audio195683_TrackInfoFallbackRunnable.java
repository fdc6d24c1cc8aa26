package com.zennerel.instrumentalmusic;

final class Audio195683_TrackInfoFallbackRunnable
    implements Runnable {

    final Audio195683 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        // Fallback with no details: the title and description come from the item, and the other
        // fields are cleared before dialog 2 opens.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio195683_TrackInfoFallbackRunnable(Audio195683 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
