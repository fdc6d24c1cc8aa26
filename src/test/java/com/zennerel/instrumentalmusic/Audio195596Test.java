package com.zennerel.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio195596Test {
  private static final String[] TITLES =
      {"Violin Study No. 1", "Violin Study No. 2", "Violin Radio", "Violin Study No. 3", "Violin Study No. 4"};

  private ScreenTestSupport app;
  private Audio195596 screen;
  private AudioService service;

  @Before
  public void openTheScreen() {
    app = new ScreenTestSupport();
    screen = app.open(Audio195596.class);
    service = app.service(AudioService.class);
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private boolean shown(int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void tap(int id) {
    screen.findViewById(id).performClick();
    app.run();
  }

  private void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    app.run();
  }

  private boolean shownAfterHalfASecond() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    return shown(R.id.time_current);
  }

  private AudioItem item(int position) {
    return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
  }

  private String infoText(int id) {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  @Test
  public void listsItsExpandedTracksAndLoadsThemFromTheSavedFileNextTime() {
    assertEquals(TITLES.length, ScreenTestSupport.rows(screen).getCount());
    assertEquals(TITLES[3], ((TextView) ScreenTestSupport.rows(screen).getChildAt(3).findViewById(android.R.id.text1)).getText());
    assertTrue(app.app.getFileStreamPath("Audio195596_playlist.json").exists());

    app.started.clear();
    screen = app.open(Audio195596.class);
    assertEquals(TITLES.length, ScreenTestSupport.rows(screen).getCount());
    assertTrue(app.started.stream().noneMatch(intent -> intent.getAction().endsWith("action.EXPAND")));
  }

  @Test
  public void tappingATrackPlaysIt() {
    ScreenTestSupport.rows(screen).getChildAt(1).performClick();
    app.run();

    assertTrue(service.isPlaying());
    assertEquals(TITLES[1], service.getCurrentItem().title);
    assertEquals(TITLES[1], text(R.id.track_title));
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
  }

  @Test
  public void controlsActThroughTheServiceAndFollowItsBroadcasts() {
    tap(R.id.play);
    assertTrue(service.isPlaying());
    assertEquals(TITLES[0], text(R.id.track_title));
    assertEquals("1:00", text(R.id.time_total));

    tap(R.id.pause);
    assertTrue(service.isPaused());
    assertTrue(shown(R.id.play));
    // While paused the current time blinks
    assertTrue(shownAfterHalfASecond() != shownAfterHalfASecond());

    tap(R.id.next);
    assertEquals(TITLES[1], text(R.id.track_title));
    tap(R.id.prev);
    assertEquals(TITLES[0], text(R.id.track_title));
    assertTrue(shown(R.id.pause));
    // Playing again stops the blinking and shows the time
    assertTrue(shownAfterHalfASecond() && shownAfterHalfASecond());

    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    app.run();
    assertEquals(30000, service.getPosition(), 1000);
    assertEquals("0:30", text(R.id.time_current));

    menu(R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    assertTrue(shown(R.id.play));
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatChangeAndAreKept() {
    SharedPreferences prefs = screen.getSharedPreferences("com.zennerel.instrumentalmusic.AudioActivity", 0);
    tap(R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    menu(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    menu(R.id.shuffle_mode_on);
    tap(R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    menu(R.id.repeat_mode_all);
    assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

    screen = app.open(Audio195596.class);
    tap(R.id.play);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
  }

  @Test
  public void refreshExpandsAndSavesThePlaylistAgain() {
    File saved = app.app.getFileStreamPath("Audio195596_playlist.json");
    assertTrue(saved.delete());
    app.started.clear();

    menu(R.id.refresh);

    assertTrue(app.started.stream().anyMatch(intent -> intent.getAction().endsWith("action.EXPAND")));
    assertTrue(saved.exists());
    assertEquals(TITLES.length, ScreenTestSupport.rows(screen).getCount());
  }

  @Test
  public void trackInfoShowsAnAssetsTags() throws Exception {
    DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
    long offset = screen.getAssets().openFd("Audio195596_2.mp3").getStartOffset();
    ShadowMediaMetadataRetriever.addMetadata("offset " + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Violinist");
    ShadowMediaMetadataRetriever.addMetadata("offset " + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Partitas");

    app.pickFromRowMenu(screen, 1, R.string.audio_context_menu_track_info);
    app.waitFor(() -> screen.showingTrackInfo);

    assertEquals(TITLES[1], infoText(R.id.title_text));
    assertEquals("Violinist", infoText(R.id.artist_text));
    assertEquals("Partitas", infoText(R.id.album_text));
    assertEquals("Another short violin piece", infoText(R.id.description_text));
  }

  @Test
  public void trackInfoShowsTheLiveStreamsStatus() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      byte[] body = "<html><body>7,1,30,100,5,96,Morning Violin</body></html>".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    try {
      item(2).uri = "http://localhost:" + server.getAddress().getPort() + "/";
      app.pickFromRowMenu(screen, 2, R.string.audio_context_menu_track_info);
      app.waitFor(() -> screen.showingTrackInfo);
    } finally {
      server.stop(0);
    }
    assertTrue(infoText(R.id.title_text).endsWith("Morning Violin"));
    assertTrue(infoText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 7, 5)));
    assertTrue(infoText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 96)));
  }

  @Test
  public void trackInfoFallsBackToTheItemsOwnTextOrTheErrorToast() throws Exception {
    item(0).uri = "missing.mp3";
    app.pickFromRowMenu(screen, 0, R.string.audio_context_menu_track_info);
    assertTrue(screen.showingTrackInfo);
    assertEquals(TITLES[0], infoText(R.id.title_text));
    assertEquals("A short violin piece", infoText(R.id.description_text));
    assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

    // The lookup's progress dialog shown again without a track, as after a restore
    screen.showDialog(3);
    app.run();
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }
}
