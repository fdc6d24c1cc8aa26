/*
 * Forwards a remote lookup's result, together with its item, to the activity's handleTrackResult.
 * An error does nothing except, for codes -1 and -3, store the returned text in lastBadHtml.
 */
package com.zennerel.instrumentalmusic;

final class Audio195682_TrackResultCallback
  implements RemoteInfoTask.ResultCallback
{
  final Audio195682 audio;
  final AudioItem item;

  Audio195682_TrackResultCallback(Audio195682 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    this.audio.handleTrackResult(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // only these error codes keep the returned text
    if (code != -3 && code != -1)
    {
      return;
    }

    this.audio.lastBadHtml = html;
  }
}
