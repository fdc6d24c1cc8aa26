/*
 * Plays a playlist on one MediaPlayer. Start intents carry the play, pause, stop, previous and
 * next actions. playTrack resets the player, opens the track from assets or by URI and prepares it
 * asynchronously; onPrepared starts playback and onCompletion picks the next track. Each state
 * change goes through setState, which copies it into the playlist, drops the foreground
 * notification on Stopped and broadcasts STATE_CHANGED. A PLAY for a playlist not held here fires
 * its load PendingIntent and waits until onPlaylistLoaded, called on a worker thread, posts the
 * playlist to the main thread.
 */
package com.zennerel.instrumentalmusic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it on one MediaPlayer, in the foreground with a notification
 * of what plays, and tells the screens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  private static final String ACTION = "com.zennerel.instrumentalmusic.audio.action.";
  private static final String BROADCAST = "com.zennerel.instrumentalmusic.broadcast.";
  private static final String EXTRA = "com.zennerel.instrumentalmusic.extra.";
  private static final String CHANNEL = "playback";

  // The running service, for the managers' calls from their worker thread.
  private static volatile AudioService running;

  /** Track to play once the playlist of a download-then-play request has loaded. */
  public int startIndex;
  /**
   * Together with pendingPlaylistId, this marks a request that is waiting for its playlist;
   * playlistReady clears it once that playlist arrives.
   */
  private boolean autoStart;
  private String pendingPlaylistId;

  /**
   * Bound to the main looper, so the managers' worker-thread calls reach the player and state on
   * the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaPlayer player;
  private volatile Playlist playlist;
  private volatile AudioItem currentItem;
  private volatile PlaybackState playbackState = PlaybackState.Stopped;
  private String nowPlayingText;
  /**
   * Kept from the last start intent that had the extra, and echoed in every STATE_CHANGED
   * broadcast.
   */
  private int playerType;

  @Override
  public void onCreate() {
    super.onCreate();
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    player.setOnSeekCompleteListener(this);
    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,
        getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
    running = this;
  }

  @Override
  public void onDestroy() {
    running = null;
    player.release();
    super.onDestroy();
  }

  /** Binding (START, or PLAY from a screen's playTrack) only hands out the service. */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    // The current value is the default, so an intent without the extra keeps the earlier player
    // type.
    playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
    if (getPlayAction().equals(action)) {
      play(intent);
    } else if (getPauseAction().equals(action) && playbackState == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    } else if (getStopAction().equals(action)) {
      player.reset();
      setState(PlaybackState.Stopped);
      stopSelf();
    } else if (getPrevAction().equals(action)) {
      // Moves the playlist's index, then plays whatever is current; playTrack returns early on an
      // invalid index.
      playlist.previous();
      playTrack(playlist.getCurrentIndex());
    } else if (getNextAction().equals(action)) {
      playlist.advance(Playlist.AdvanceReason.MANUAL);
      playTrack(playlist.getCurrentIndex());
    }
    // The service is not restarted with a null intent after the system kills it.
    return START_NOT_STICKY;
  }

  private void play(Intent intent) {
    int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
    String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    // With PLAYLIST_ID "a" while the held playlist has id "b", the request waits for "a" to load;
    // without PLAYLIST_ID, the held playlist plays.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      // Download-then-play without that playlist here: have its manager load it, then play.
      pendingPlaylistId = playlistId;
      startIndex = index;
      setAutoStart(true);
      setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
      try {
        ((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
      } catch (PendingIntent.CanceledException e) {
        // The load could not be requested, so a later load of this playlist must not start
        // playback.
        setAutoStart(false);
      }
    } else if (playlist != null) {
      // An index outside the playlist falls back to the first track, so index 7 in a five-track
      // playlist plays track 0.
      int track = playlist.isValidIndex(index) ? index : 0;
      // A PLAY for the paused track resumes from the same position; any other track is started
      // from the beginning.
      if (playbackState == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(track))) {
        player.start();
        setState(PlaybackState.Playing);
      } else {
        playTrack(track);
      }
    }
  }

  private void playTrack(int index) {
    if (!playlist.isValidIndex(index)) {
      return;
    }
    playlist.setCurrentIndex(index);
    currentItem = playlist.getItem(index);
    // MediaPlayer accepts a new data source only after reset puts it back in the Idle state.
    player.reset();
    // An empty or null title falls back to the URI, so the notification and error message always
    // name the track.
    setNowPlayingText(currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri);
    send(new Intent(BROADCAST + "TRACK_CHANGED"));
    try {
      if (currentItem.isAsset()) {
        String folder = playlist.folder;
        // With folder "jazz" and URI "a.mp3" the asset path is "jazz/a.mp3"; without a folder the
        // URI is the path.
        AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty()
            ? folder + "/" + currentItem.uri : currentItem.uri);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // setDataSource has taken what it needs from the descriptor, so it is closed right away.
        fd.close();
      } else {
        player.setDataSource(this, Uri.parse(currentItem.uri));
      }
      // Preparation finishes in onPrepared or onError, which start playback or report the failure.
      player.prepareAsync();
      setState(PlaybackState.Preparing);
      // Each new track posts the notification again with id 1, so its text follows nowPlayingText.
      startForeground(1, new NotificationCompat.Builder(this, CHANNEL)
          .setSmallIcon(android.R.drawable.ic_media_play)
          .setContentTitle(getString(R.string.app_name))
          .setContentText(nowPlayingText)
          .setOngoing(true)
          .build());
    } catch (IOException e) {
      fail();
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    mp.start();
    setState(PlaybackState.Playing);
  }

  /** Plays the next track as the playlist's repeat and shuffle modes say; stops past the end. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    // With ONE_TRACK the index stays and the same track plays again. With OFF, playback stops when
    // advance leaves the index where it was. Every other mode plays the new current index, even if
    // it is unchanged.
    Playlist.RepeatMode repeat = playlist.repeatMode;
    int played = playlist.getCurrentIndex();
    if (repeat != Playlist.RepeatMode.ONE_TRACK) {
      playlist.advance(Playlist.AdvanceReason.MANUAL);
    }
    if (repeat == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == played) {
      setState(PlaybackState.Stopped);
    } else {
      playTrack(playlist.getCurrentIndex());
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail();
    // Returning true marks the error as handled, so MediaPlayer does not call onCompletion after
    // it.
    return true;
  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
  }

  private void fail() {
    player.reset();
    setState(PlaybackState.Stopped);
    send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
        getString(R.string.cannot_play, nowPlayingText)));
  }

  private void setState(PlaybackState state) {
    playbackState = state;
    if (playlist != null) {
      playlist.playbackState = state;
    }
    if (state == PlaybackState.Stopped) {
      // The notification is removed only on Stopped; a paused track keeps the service in the
      // foreground.
      stopForeground(true);
    }
    send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
        .putExtra(EXTRA + "PLAYER_TYPE", playerType));
  }

  private void setNowPlayingText(String text) {
    nowPlayingText = text;
    send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
  }

  private void send(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /** A manager has loaded a playlist (on its worker thread): a request waiting for it plays its track. */
  public static void onPlaylistLoaded(Playlist loaded) {
    // Read once into a local variable, because the field becomes null when the service is
    // destroyed.
    final AudioService service = running;
    if (service != null) {
      service.handler.post(() -> service.playlistReady(loaded));
    }
  }

  /** A manager has expanded a playlist (on its worker thread); handled as a loaded one. */
  public static void onPlaylistExpanded(Playlist expanded) {
    onPlaylistLoaded(expanded);
  }

  private void playlistReady(Playlist loaded) {
    // Only the playlist a waiting request asked for plays, and only when startIndex is valid in
    // it; any other load is ignored.
    if (autoStart && loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)
        && loaded.isValidIndex(startIndex)) {
      setAutoStart(false);
      // The playlist is stored before playTrack, which reads it.
      setPlaylist(loaded);
      playTrack(startIndex);
    }
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  /** False cancels a download-then-play request that still waits for its playlist. */
  public void setAutoStart(boolean autoStart) {
    this.autoStart = autoStart;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  public boolean hasTrack() {
    // Preparing does not count, so getPosition and getDuration return -1 and seekTo does nothing
    // until the player has started.
    return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
  }

  public int getPosition() {
    return hasTrack() ? player.getCurrentPosition() : -1;
  }

  public int getDuration() {
    return hasTrack() ? player.getDuration() : -1;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public PlaybackState getPlaybackState() {
    return playbackState;
  }

  public boolean isPlaying() {
    return playbackState == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return playbackState == PlaybackState.Paused;
  }

  /** The current track comes over the network rather than from the app or the device. */
  public boolean isStreaming() {
    AudioItem item = currentItem;
    // Only http and https URIs count; assets and local files do not.
    return item != null && URLUtil.isNetworkUrl(item.uri);
  }

  /**
   * Whether the service is idle, so that a screen's autoplay may start a track: it never
   * interrupts a track that plays or prepares.
   */
  public boolean isActive() {
    return playbackState == PlaybackState.Stopped;
  }

  public void seekTo(int position) {
    if (hasTrack()) {
      player.seekTo(position);
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    // The volatile field is read once, so the null check and the read of repeatMode use the same
    // playlist.
    Playlist current = playlist;
    return current != null ? current.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    Playlist current = playlist;
    return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  public String getStopAction() {
    return ACTION + "STOP";
  }

  public String getPrevAction() {
    return ACTION + "PREVIOUS";
  }

  public String getNextAction() {
    return ACTION + "NEXT";
  }
}
