/*
 * Holds the screen tests shared by every track-list screen; a concrete subclass supplies the
 * activity class and the instrument word. Each test gets a fresh ScreenTestSupport, which opens
 * the screen from the home screen and routes the service intents it starts to single service
 * instances, and the test keeps the AudioService that the screen binds to. The helpers click or
 * pick menu items and then call app.run, so posted work and started services finish before
 * anything is asserted. The track info tests drive the row's long-press menu and read the newest
 * dialog. Some of them pause the lookup executor, rewrite an item's uri, or serve a status page
 * locally.
 */
package com.zennerel.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every track-list screen does, tested once for each screen: a subclass names the screen
 * and the instrument its bundled playlist is about ("Piano Study No. 1", "A short piano piece", ...).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest<T extends Activity> {
  /**
   * The type is used both to open the screen and, through getSimpleName, to build the names of its
   * saved file and assets.
   */
  private final Class<T> type;
  private final String instrument;
  /**
   * The titles are in list order; index 2 is the radio entry that the live-stream test points at a
   * local server.
   */
  final String[] titles;

  ScreenTestSupport app;
  T screen;
  AudioService service;

  ScreenJobsTest(Class<T> type, String instrument) {
    this.type = type;
    this.instrument = instrument;
    titles = new String[] {instrument + " Study No. 1", instrument + " Study No. 2", instrument + " Radio",
        instrument + " Study No. 3", instrument + " Study No. 4"};
  }

  @Before
  public void openTheScreen() {
    // A new support object per test means started and the service map begin empty. Its constructor
    // makes every source last 60000 ms, which is why time_total reads 1:00.
    app = new ScreenTestSupport();
    screen = app.open(type);
    // This is the same instance the screen binds to, so its state reflects the screen's commands.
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
    // Runs after the click so the posted work and any service intent the click started are handled
    // before the caller asserts.
    app.run();
  }

  private void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    app.run();
  }

  private boolean shownAfterHalfASecond() {
    // Advances the main looper clock by 500 ms, running whatever falls due. Two calls that
    // disagree show that the time view is blinking; two true results show that it is steadily
    // visible.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    return shown(R.id.time_current);
  }

  private String file(String suffix) {
    // A screen class named Foo gives Foo_playlist.json and Foo_2.mp3.
    return type.getSimpleName() + suffix;
  }

  private String description(String start) {
    // With instrument "Piano" and start "Another", this gives "Another short piano piece".
    return start + " short " + instrument.toLowerCase() + " piece";
  }

  AudioItem item(int position) {
    // Returns the adapter's own item, so a test that sets its uri changes what the later lookup
    // uses.
    return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
  }

  String infoText(int id) {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  /** Whether the track info dialog is up. */
  static boolean trackInfoShown() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Checking for title_text tells the info dialog apart from other dialogs the screen shows.
    return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
  }

  @Test
  public void listsItsExpandedTracksAndLoadsThemFromTheSavedFileNextTime() {
    assertEquals(titles.length, ScreenTestSupport.rows(screen).getCount());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], ((TextView) ScreenTestSupport.rows(screen).getChildAt(i).findViewById(android.R.id.text1)).getText());
    }
    assertTrue(app.app.getFileStreamPath(file("_playlist.json")).exists());
    // The first open expands the bundled tracks, saves them and still sends a LOAD.
    assertTrue(app.started.stream().anyMatch(intent -> intent.getAction().endsWith("action.LOAD")));

    // started is cleared so only the second open's intents are checked. Finding no EXPAND among
    // them shows the rows came from the saved file.
    app.started.clear();
    screen = app.open(type);
    assertEquals(titles.length, ScreenTestSupport.rows(screen).getCount());
    assertTrue(app.started.stream().noneMatch(intent -> intent.getAction().endsWith("action.EXPAND")));
  }

  @Test
  public void tappingATrackPlaysIt() {
    ScreenTestSupport.rows(screen).getChildAt(1).performClick();
    app.run();

    assertTrue(service.isPlaying());
    assertEquals(titles[1], service.getCurrentItem().title);
    assertEquals(titles[1], text(R.id.track_title));
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
  }

  @Test
  public void controlsActThroughTheServiceAndFollowItsBroadcasts() {
    tap(R.id.play);
    assertTrue(service.isPlaying());
    assertEquals(titles[0], text(R.id.track_title));
    assertEquals("1:00", text(R.id.time_total));

    tap(R.id.pause);
    assertTrue(service.isPaused());
    assertTrue(shown(R.id.play));
    // While paused the current time blinks
    assertTrue(shownAfterHalfASecond() != shownAfterHalfASecond());

    tap(R.id.next);
    assertEquals(titles[1], text(R.id.track_title));
    tap(R.id.prev);
    assertEquals(titles[0], text(R.id.track_title));
    assertTrue(shown(R.id.pause));
    // Playing again stops the blinking and shows the time
    assertTrue(shownAfterHalfASecond() && shownAfterHalfASecond());

    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true and 30000 ms. The position then only needs to
    // be within 1000 ms of that.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    app.run();
    assertEquals(30000, service.getPosition(), 1000);
    assertEquals("0:30", text(R.id.time_current));

    // After stop, the current time is expected to read 0:00 and play to be shown.
    menu(R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    assertTrue(shown(R.id.play));
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void leavingTheScreenEndsTheBlinkOfAPausedTrackAndComingBackStartsItAgain() {
    tap(R.id.play);
    tap(R.id.pause);
    // With the screen paused and stopped, the time view keeps the same visibility across half a
    // second, so the blink has ended.
    app.screenController.pause().stop();
    boolean shown = shown(R.id.time_current);
    assertEquals(shown, shownAfterHalfASecond());

    app.screenController.start().resume();
    app.run();
    assertTrue(shownAfterHalfASecond() != shownAfterHalfASecond());
  }

  @Test
  public void shuffleAndRepeatChangeAndAreKept() {
    // Both modes are stored as enum names in this preferences file. Reopening and playing checks
    // that the service's playlist takes them up.
    SharedPreferences prefs = screen.getSharedPreferences("com.zennerel.instrumentalmusic.AudioActivity", 0);
    // The toast shows that shuffle starts out on, before the menu turns it off and on again.
    tap(R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    menu(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    menu(R.id.shuffle_mode_on);
    tap(R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    menu(R.id.repeat_mode_all);
    assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

    screen = app.open(type);
    tap(R.id.play);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
  }

  @Test
  public void refreshExpandsAndSavesThePlaylistAgain() {
    File saved = app.app.getFileStreamPath(file("_playlist.json"));
    // Deleting the file first means its existence afterwards proves the refresh saved it again.
    assertTrue(saved.delete());
    app.started.clear();

    menu(R.id.refresh);

    assertTrue(app.started.stream().anyMatch(intent -> intent.getAction().endsWith("action.EXPAND")));
    assertTrue(saved.exists());
    assertEquals(titles.length, ScreenTestSupport.rows(screen).getCount());
  }

  @Test
  public void trackInfoShowsAnAssetsTags() throws Exception {
    // Every descriptor-backed source gets the key "offset N". The key built below from the _2.mp3
    // asset's start offset therefore matches only row 1's track.
    DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
    String source = "offset " + screen.getAssets().openFd(file("_2.mp3")).getStartOffset();
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartet");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Etudes");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

    app.pickFromRowMenu(screen, 1, R.string.audio_context_menu_track_info);
    // The lookup runs off the main thread, so the test polls until the dialog appears.
    app.waitFor(ScreenJobsTest::trackInfoShown);

    assertEquals(titles[1], infoText(R.id.title_text));
    assertEquals("Quartet", infoText(R.id.artist_text));
    assertEquals("Etudes", infoText(R.id.album_text));
    assertEquals("1999", infoText(R.id.year_text));
    assertEquals(description("Another"), infoText(R.id.description_text));
  }

  @Test
  public void trackInfoOnAnAssetOutlastsARotationBeforeThePlaylistIsBack() throws Exception {
    // The paused executor holds the lookup task until runAll, so the rotation happens while the
    // lookup is still pending.
    PausedExecutorService lookups = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(lookups);
    app.pickFromRowMenu(screen, 1, R.string.audio_context_menu_track_info);

    app.screenController.recreate();
    // recreate builds a new activity instance, and the helpers must read from that one.
    screen = type.cast(app.screenController.get());
    // The framework shows the lookup's progress dialog again, as the host does not
    screen.showDialog(3);
    app.run();
    // The lookup finishes only after the recreated screen exists. The info dialog is then expected
    // on that screen.
    lookups.runAll();
    app.run();

    assertTrue(trackInfoShown());
    assertEquals(titles[1], infoText(R.id.title_text));
  }

  /** A local stream server whose status page has the given body; counts the requests. */
  static HttpServer serveStatusPage(String page, AtomicInteger asked) throws java.io.IOException {
    // Port 0 lets the system pick a free loopback port.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Only the /7.html path is handled, and every request to it increments asked.
    server.createContext("/7.html", exchange -> {
      asked.incrementAndGet();
      byte[] body = ("<html><body>" + page + "</body></html>").getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  @Test
  public void trackInfoShowsTheLiveStreamsStatus() throws Exception {
    // From this comma-separated line the assertions read 12 and 9 as listeners, 128 as the
    // bitrate, and the last field as the song title.
    HttpServer server = serveStatusPage("12,1,40,100,9,128,Evening Session", new AtomicInteger());
    try {
      // Repointing the radio item's uri makes its lookup talk to this server.
      item(2).uri = "http://localhost:" + server.getAddress().getPort() + "/";
      app.pickFromRowMenu(screen, 2, R.string.audio_context_menu_track_info);
      app.waitFor(ScreenJobsTest::trackInfoShown);
    } finally {
      // The server is stopped even if waitFor fails. The assertions below read the dialog that is
      // already showing.
      server.stop(0);
    }
    assertTrue(infoText(R.id.title_text).startsWith(titles[2]));
    assertTrue(infoText(R.id.title_text).endsWith("Evening Session"));
    assertTrue(infoText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
    assertTrue(infoText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
  }

  @Test
  public void trackInfoFallsBackToTheItemsOwnTextOrTheErrorToast() {
    // A uri with no readable tags makes the dialog fall back to the item's title and description
    // and hide the artist.
    item(0).uri = "missing.mp3";
    app.pickFromRowMenu(screen, 0, R.string.audio_context_menu_track_info);
    assertTrue(trackInfoShown());
    assertEquals(titles[0], infoText(R.id.title_text));
    assertEquals(description("A"), infoText(R.id.description_text));
    assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

    // The lookup's progress dialog shown again without a track, as after a restore
    screen.showDialog(3);
    app.run();
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }
}
