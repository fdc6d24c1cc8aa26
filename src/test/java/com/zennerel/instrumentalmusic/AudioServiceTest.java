/*
 * Tests AudioService in Robolectric the way a screen uses it. The service is started with a START
 * intent and bound, then driven by intents for play, pause, next, previous and stop, and by direct
 * calls for seek, repeat and playlists. ShadowMediaPlayer makes every source last 1000 ms and
 * prepare at once, so idling the main looper for 1000 ms finishes a track. A receiver keeps each
 * state, position, text, track and error broadcast in order, and extras() reads one extra from the
 * broadcasts of an action.
 */
package com.zennerel.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Prefixes of the extra keys and the broadcast actions the service uses.
   */
  private static final String EXTRA = "com.zennerel.instrumentalmusic.extra.";
  private static final String BROADCAST = "com.zennerel.instrumentalmusic.broadcast.";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private ServiceController<AudioService> controller;
  private AudioService service;

  @Before
  public void bindAsAScreenDoes() {
    // Every source reports a 1000 ms duration and no preparation delay, so playback starts as soon
    // as the looper runs.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(BROADCAST + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    Intent start = new Intent("com.zennerel.instrumentalmusic.audio.action.START", null, app, AudioService.class)
        .putExtra(EXTRA + "PLAYER_TYPE", 0);
    // Built with the same START intent that is then passed to onBind.
    controller = Robolectric.buildService(AudioService.class, start).create();
    // Takes the service out of the binder's reference, as a screen does on connect.
    service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
  }

  /** Audio195573's playlist, built from its arrays as the screen builds it: 2 assets, a live stream, 2 listed assets. */
  private Playlist screenPlaylist() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    expander.key = "Audio195573/playlist_668535_617121_195573";
    Playlist.PlaylistExpander resourceExpander = expander.withResources(app, R.array.Audio195573_track_files,
        R.array.Audio195573_track_titles, R.array.Audio195573_track_descriptions, R.array.Audio195573_track_types);
    resourceExpander.id = "com.zennerel.instrumentalmusic.Audio195573";
    return resourceExpander.build();
  }

  /** Starts the service with an intent as a screen's startService does, then runs what it posts. */
  private void send(Intent intent) {
    // The start id is always 1 here. Idling then runs what the service posted, so its broadcasts
    // are in the list when send returns.
    controller.withIntent(intent).startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void send(String action) {
    send(new Intent(action, null, app, AudioService.class));
  }

  /** A screen's playTrack(index). */
  private void play(Playlist playlist, int index) {
    // Hands the playlist over directly, sets start index 0 and turns autostart off, then sends the
    // play action with the track index.
    service.setPlaylist(playlist);
    service.startIndex = 0;
    service.setAutoStart(false);
    send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
  }

  private List<String> extras(String action, String key) {
    List<String> values = new ArrayList<>();
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals(BROADCAST + action)) {
        // A broadcast without extras gives the string "null". The track-change checks only count
        // entries, so they pass an empty key.
        values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(EXTRA + key) : null));
      }
    }
    return values;
  }

  @Test
  public void playsPausesResumesSeeksAndStopsWithBroadcasts() {
    Playlist playlist = screenPlaylist();
    // Index 1 is the second asset, so this plays a file, not a stream.
    play(playlist, 1);

    assertTrue(service.isPlaying());
    assertSame(playlist.getItem(1), service.getCurrentItem());
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    assertEquals(1000, service.getDuration());
    assertFalse(service.isStreaming());
    // Two state changes: Preparing, then Playing once the shadow player prepares.
    assertEquals(List.of("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
    assertEquals(List.of("Guitar Study No. 2"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    assertEquals(1, extras("TRACK_CHANGED", "").size());

    send(service.getPauseAction());
    assertTrue(service.isPaused());
    // Playing the paused track again resumes it, so there is still only one TRACK_CHANGED.
    play(playlist, 1);
    assertTrue(service.isPlaying());
    assertEquals(1, extras("TRACK_CHANGED", "").size());

    service.seekTo(400);
    // The seek's broadcast is posted, so the looper must run before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("400"), extras("POSITION_CHANGED", "SEEK_POSITION"));

    send(service.getStopAction());
    assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), extras("STATE_CHANGED", "STATE"));
    assertFalse(service.hasTrack());
    // After stop there is no track and the position reads -1.
    assertEquals(-1, service.getPosition());
  }

  @Test
  public void advancesByNextPreviousAndCompletionAsRepeatAndShuffleSay() {
    Playlist playlist = screenPlaylist();
    play(playlist, 1);
    // Next from index 1 reaches index 2, the live stream.
    send(service.getNextAction());
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(service.isStreaming());
    send(service.getPrevAction());
    assertEquals(1, playlist.getCurrentIndex());

    // Worked count: play(1), next to 2 and previous to 1 gave three TRACK_CHANGED. Running the
    // looper for 1000 ms ends the 1000 ms track, and ONE_TRACK replays index 1, which makes a
    // fourth.
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals(4, extras("TRACK_CHANGED", "").size());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    // Index 4 is the last. With repeat off its completion stops playback and the index stays at 4.
    play(playlist, 4);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    assertEquals(4, playlist.getCurrentIndex());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // With ALL_TRACKS the last track's completion wraps to index 0 and keeps playing.
    play(playlist, 4);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    // After shuffling, five nexts over five items must visit each index once.
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.shuffle();
    Set<Integer> played = new HashSet<>();
    for (int i = 0; i < 5; i++) {
      send(service.getNextAction());
      played.add(playlist.getCurrentIndex());
    }
    assertEquals(Set.of(0, 1, 2, 3, 4), played);
  }

  @Test
  public void anAssetMissingFromThePlaylistFolderStopsWithAnError() {
    Playlist playlist = screenPlaylist();
    // With a folder that holds no such assets, playing index 0 broadcasts only Stopped, plus an
    // error naming the track title.
    playlist.folder = "missing";
    play(playlist, 0);

    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    assertEquals(List.of("Cannot play Guitar Study No. 1"), extras("ERROR", "ERROR_MESSAGE"));
    assertEquals(List.of("Stopped"), extras("STATE_CHANGED", "STATE"));
  }

  @Test
  public void downloadThenPlayHasTheManagerLoadThePlaylistFirst() throws Exception {
    // Saves the screen playlist where the manager's load intent will read it.
    new Playlist.PlaylistLoader(screenPlaylist()).save(app, "Audio195573_playlist.json");
    // The autoplay intent of the screen's download-then-play (context group 11).
    Intent play = new Intent("com.zennerel.instrumentalmusic.audio.action.PLAY", null, app, AudioService.class)
        .putExtra(EXTRA + "TRACK_INDEX", 3).putExtra(EXTRA + "PLAYER_TYPE", 0)
        .putExtra(EXTRA + "PLAYLIST_ID", "com.zennerel.instrumentalmusic.Audio195573")
        .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio195573_PlaylistManager.getActionPrefix())
        .putExtra(EXTRA + "TITLE", "Guitar Study No. 3")
        .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
            Audio195573_PlaylistManager.createLoadIntent(app, "Audio195573_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
    // The PLAY intent carries a title and a pending load intent instead of a playlist. The service
    // shows the title at once and leaves its playlist unset.
    send(play);

    assertNull(service.getPlaylist());
    assertEquals(List.of("Guitar Study No. 3"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    // The load intent that the service started through the pending intent.
    Intent load = shadowOf(app).getNextStartedService();
    Audio195573_PlaylistManager manager = Robolectric.buildService(Audio195573_PlaylistManager.class, load).create().get();
    // The manager runs on its own thread, like its worker thread would. Joining and then idling
    // runs what it posted to the main thread.
    Thread worker = new Thread(() -> manager.onHandleIntent(load));
    worker.start();
    worker.join();
    shadowOf(Looper.getMainLooper()).idle();

    // Once loaded, the service has the playlist, has moved to TRACK_INDEX 3 and is playing it.
    assertEquals("com.zennerel.instrumentalmusic.Audio195573", service.getPlaylist().id);
    assertEquals(3, service.getPlaylist().getCurrentIndex());
    assertEquals("Guitar Study No. 3", service.getCurrentItem().title);
    assertTrue(service.isPlaying());
  }
}
