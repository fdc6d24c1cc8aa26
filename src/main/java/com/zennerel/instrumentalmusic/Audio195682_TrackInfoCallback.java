/*
 * When a track-info lookup finishes, removes dialog 3, fills the Audio195682 track-info fields
 * from the item and the result, refreshes the dialog text and shows dialog 2.
 */
package com.zennerel.instrumentalmusic;

final class Audio195682_TrackInfoCallback
  implements InfoCallback
{
  final Audio195682 audio;
  final AudioItem item;

  Audio195682_TrackInfoCallback(Audio195682 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);

    this.audio.clearTrackInfo();

    this.audio.trackInfoTitle = this.item.title;

    // A null result leaves artist, album and year as empty strings rather than null.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;

      this.audio.trackInfoAlbum = trackInfo.album;

      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";

      this.audio.trackInfoAlbum = "";

      this.audio.trackInfoYear = "";
    }

    this.audio.trackInfoShoutcast = "";

    this.audio.trackInfoDescription = this.item.description;

    // Runs only after every field is set, so the text reflects this item.
    this.audio.updateDialogTextFromTrackInfo();

    this.audio.trackInfoShowing = true;

    this.audio.gotTrackInfo();

    this.audio.showDialog(2);
  }
}
