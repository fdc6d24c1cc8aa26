/*
 * Runs the same three checks on every screen's playlist manager, an IntentService subclass looked
 * up by name from each screen id in the parameter list. Before each test, listen registers a local
 * receiver that records each status broadcast as a short line, then creates the manager. handle
 * calls the manager's onHandleIntent directly and drains the main looper, so each call returns the
 * broadcasts its intent caused. The expansion tests first call loadSeed, so the manager holds a
 * saved playlist with the screen's id before the EXPAND intent from expand() arrives.
 */
package com.zennerel.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Every screen's playlist manager, handling the intents that its screen and AudioService send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
  /**
   * Extra keys are this prefix plus a name such as STATUS or FILENAME. Actions and broadcasts use
   * the screen-specific prefix instead.
   */
  private static final String EXTRA = "com.zennerel.instrumentalmusic.PlaylistManager.extra.";
  /**
   * One private file name is used for LOAD, for the non-playlist file and for EXPAND, so an
   * expansion saves to the same file the seed was loaded from.
   */
  private static final String FILE = "seed_playlist.json";

  /**
   * The run names come out as Audio followed by the id, which matches the class-name prefix the
   * constructor builds.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
  public static List<Object[]> screens() {
    List<Object[]> screens = new ArrayList<>();
    // Each id becomes one parameter set, so every test runs once per id. The constructor throws
    // ClassNotFoundException for an id with no Audio<id>_PlaylistManager class.
    for (String screen : new String[] {"195410", "195573", "195596", "195644", "195651", "195654", "195660",
        "195680", "195681", "195682", "195683", "195730"}) {
      screens.add(new Object[] {screen});
    }
    return screens;
  }

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The receiver fills this list and handle empties it, so each handle call sees only what was
   * recorded since the previous call.
   */
  private final List<String> received = new ArrayList<>();
  private final String screen;
  private final String prefix;
  private final Class<? extends IntentService> managerClass;
  private IntentService manager;

  public PlaylistManagersTest(String screen) throws ClassNotFoundException {
    this.screen = screen;
    // For id 195410 the prefix ends in Audio195410.PlaylistManager. The LOAD action is then that
    // prefix plus action.LOAD, and a loaded reply is the prefix plus broadcast.PLAYLIST_LOADED.
    prefix = "com.zennerel.instrumentalmusic.Audio" + screen + ".PlaylistManager.";
    // The class name joins the id with an underscore, not a dot. asSubclass throws
    // ClassCastException if the class is not an IntentService.
    managerClass = Class.forName("com.zennerel.instrumentalmusic.Audio" + screen + "_PlaylistManager")
        .asSubclass(IntentService.class);
  }

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter();
    // Only these five broadcast names are heard. Any other action the manager sends never reaches
    // received, so the asserted lists cannot show it.
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + b);
    }
    // IntentFilter matching requires every category on the intent to be in the filter, so this
    // lets broadcasts that carry CATEGORY_DEFAULT match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // Cuts off the prefix and "broadcast.", and appends the STATUS extra after a space when
        // present. For example, an ERROR broadcast with status CANCELLED_EXPANDING is recorded as
        // "ERROR CANCELLED_EXPANDING".
        received.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
      }
    }, filter);
    // Only creation runs here. Intents reach the manager later, through handle or through
    // onStartCommand.
    manager = Robolectric.buildService(managerClass).create().get();
  }

  /** Handles an intent as the manager's worker thread does, then delivers its broadcasts. */
  private List<String> handle(Intent intent) throws Exception {
    // onHandleIntent is declared protected on IntentService. Invoking the base declaration
    // dispatches to the manager's override and runs it synchronously on the test thread.
    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    onHandleIntent.invoke(manager, intent);
    // LocalBroadcastManager delivers sendBroadcast results from the main looper, so it has to be
    // idled before received holds them.
    shadowOf(Looper.getMainLooper()).idle();
    List<String> result = new ArrayList<>(received);
    received.clear();
    return result;
  }

  private Intent intent(String action) {
    // An explicit intent: the screen-prefixed action, no data, and the manager class as its
    // component.
    return new Intent(prefix + "action." + action, null, context, managerClass);
  }

  /** Loads a saved playlist of the screen's id with no tracks yet, as a first start has before expanding. */
  private void loadSeed() throws Exception {
    Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
    // The id must equal the PLAYLIST_ID that AudioService is given in the expansion test, so the
    // service recognises this playlist.
    seed.id = "com.zennerel.instrumentalmusic.Audio" + screen;
    new Playlist.PlaylistLoader(seed.build()).save(context, FILE);
    // LOAD is sent without a MAX_AGE_MILLISECS extra, and a single PLAYLIST_LOADED is expected.
    assertEquals(List.of("PLAYLIST_LOADED"), handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE)));
  }

  /** The EXPAND intent of the screen's requestPlaylistExpand. */
  private Intent expand() throws Exception {
    // The array names are built from the id, e.g. Audio195410_track_files. getField throws
    // NoSuchFieldException if the screen lacks any of the four arrays.
    String name = "Audio" + screen + "_track_";
    Class<?> arrays = R.array.class;
    return intent("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", arrays.getField(name + "files").getInt(null))
        .putExtra(EXTRA + "TITLES_RES_ID", arrays.getField(name + "titles").getInt(null))
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays.getField(name + "descriptions").getInt(null))
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays.getField(name + "types").getInt(null))
        .putExtra(EXTRA + "FILENAME", FILE)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  @Test
  public void aFileThatIsNoPlaylistIsAnErrorLoading() throws Exception {
    // MODE_PRIVATE truncates the file, so it holds only the plain text written here.
    try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
      out.write("no playlist".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"),
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
  }

  @Test
  public void aCancelBeforeExpandingIsReportedOnce() throws Exception {
    loadSeed();
    // The cancel goes through onStartCommand before the EXPAND is handled. The expansion that
    // follows is expected to produce only the cancellation error, with no EXPANDED or SAVED
    // broadcast.
    manager.onStartCommand(intent("CANCEL"), 0, 1);
    assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(expand()));
  }

  @Test
  public void anExpansionPlaysTheTrackThatAudioServiceWaitsFor() throws Exception {
    // Every data source lasts 1000 ms, so the service can prepare whatever track it is handed.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
    // Asks AudioService to play index 1 of a playlist with this screen's id, before the manager
    // has loaded anything, and hands it a PendingIntent for the manager's LOAD.
    controller.withIntent(new Intent("com.zennerel.instrumentalmusic.audio.action.PLAY", null, context, AudioService.class)
        .putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", 1)
        .putExtra("com.zennerel.instrumentalmusic.extra.PLAYLIST_ID", "com.zennerel.instrumentalmusic.Audio" + screen)
        .putExtra("com.zennerel.instrumentalmusic.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, 1, intent("LOAD"), PendingIntent.FLAG_IMMUTABLE))).startCommand(0, 1);
    loadSeed();
    AudioService service = controller.get();
    // The seed has no tracks, and the assertion checks that nothing is playing yet.
    assertFalse(service.isPlaying());

    assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand()));
    assertTrue(service.isPlaying());
    // Index 1 is the second track, whose file name ends in _2.mp3.
    assertEquals("Audio" + screen + "_2.mp3", service.getCurrentItem().uri);
  }
}
