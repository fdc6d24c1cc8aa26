/*
 * Closes dialog 3 and resets the audio activity's track info through its own methods. It then
 * fills the title and description from the given item and blanks artist, album, year and stream
 * status. Finally it marks the info as showing and opens dialog 2.
 */
package com.zennerel.instrumentalmusic;

final class Audio195682_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio195682 audio;
  final AudioItem item;

  Audio195682_TrackInfoFallbackRunnable(Audio195682 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);

    this.audio.clearTrackInfo();

    this.audio.gotTrackInfo();

    this.audio.trackInfoTitle = this.item.title;

    this.audio.trackInfoArtist = "";

    this.audio.trackInfoAlbum = "";

    this.audio.trackInfoYear = "";

    this.audio.trackInfoShoutcast = "";

    this.audio.trackInfoDescription = this.item.description;

    this.audio.updateDialogTextFromTrackInfo();

    this.audio.trackInfoShowing = true;

    this.audio.showDialog(2);
  }
}
