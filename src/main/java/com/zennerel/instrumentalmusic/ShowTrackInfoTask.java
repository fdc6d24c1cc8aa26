package com.zennerel.instrumentalmusic;

final class ShowTrackInfoTask implements Runnable {
    Audio195651  outer;
    
    AudioItem  item;
    
    ShowTrackInfoTask(Audio195651 audio195651, AudioItem audioItem) {
        outer = audio195651;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        // This shows the same track dialog as Audio195651_TrackInfoCallback but with only the title and
        // description filled; other fields are cleared so no earlier track's details remain.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
