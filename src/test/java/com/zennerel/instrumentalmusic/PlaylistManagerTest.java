/*
 * Tests Audio195573_PlaylistManager by building a new manager for each intent and calling
 * onHandleIntent on the test thread. The main looper then runs so its local broadcasts reach the
 * receiver. An expand turns the screen's four resource arrays into a five-item playlist and saves
 * it; a load reads it back only while the file is younger than the given age. The shared current
 * playlist is static and is set or cleared between steps. A last test drives Playlist's advance
 * and previous directly under repeat and shuffle modes.
 */
package com.zennerel.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio195573's manager, started with the intents the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Action prefix specific to this manager; extras use the shared EXTRA prefix instead.
   */
  private static final String P = "com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.";
  private static final String EXTRA = "com.zennerel.instrumentalmusic.PlaylistManager.extra.";
  /**
   * Saved under the app's files dir.
   */
  private static final String FILE = "Audio195573_playlist.json";

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<Intent> received = new ArrayList<>();

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(P + "broadcast." + b);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        received.add(intent);
      }
    }, filter);
  }

  /** Handles one intent in a new manager as its worker thread would, then delivers its broadcasts. */
  private Audio195573_PlaylistManager run(Intent intent) {
    // A fresh manager on each call, so what carries over between runs is static state or the saved
    // file.
    Audio195573_PlaylistManager manager = Robolectric.buildService(Audio195573_PlaylistManager.class, intent).create().get();
    manager.onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    return manager;
  }

  private List<String> actions() {
    List<String> actions = new ArrayList<>();
    for (Intent intent : received) {
      // Strips the prefix and "broadcast.", leaving names such as PLAYLIST_SAVED.
      actions.add(intent.getAction().substring(P.length() + "broadcast.".length()));
    }
    // Clearing makes each call return only what arrived since the last one, so extras must be read
    // from received before calling it.
    received.clear();
    return actions;
  }

  /** The intent and seed playlist of Audio195573.requestPlaylistExpand. */
  private Intent expandIntent() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.key = "Audio195573/playlist_668535_617121_195573";
    // The seed playlist is set as static state before the intent. Its key survives as the expanded
    // playlist's name, as checked below.
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.id = "com.zennerel.instrumentalmusic.Audio195573";
    Audio195573_PlaylistManager.setCurrentPlaylist(expander.build());
    return new Intent(P + "action.EXPAND", null, context, Audio195573_PlaylistManager.class)
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio195573_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio195573_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio195573_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio195573_track_types)
        .putExtra(EXTRA + "FILENAME", FILE)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private Intent loadIntent() {
    return new Intent(P + "action.LOAD", null, context, Audio195573_PlaylistManager.class)
        .putExtra(EXTRA + "FILENAME", FILE)
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
  }

  @Test
  public void expandTurnsTheArraysIntoAPlaylistAndSavesIt() throws Exception {
    Audio195573_PlaylistManager manager = run(expandIntent());

    // Expanded first, then saved, since SAVE_AFTER_EXPANDING is set.
    assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
    assertEquals(PlaylistStatus.SAVED, Audio195573_PlaylistManager.getStatus(manager));
    Playlist playlist = Audio195573_PlaylistManager.getCurrentPlaylist();
    assertEquals(5, playlist.size());
    assertEquals("Audio195573_2.mp3", playlist.getItem(1).uri);
    assertTrue(playlist.getItem(2).source.isLive());
    assertEquals("Guitar Study No. 3", playlist.getItem(3).title);
    assertEquals("Audio195573_4.mp3", playlist.getItem(4).uri);
    assertTrue(playlist.getItem(4).isAsset());
    assertEquals("Audio195573/playlist_668535_617121_195573", playlist.name);
    assertTrue(new File(context.getFilesDir(), FILE).exists());
  }

  @Test
  public void loadGivesLoadedOnlyForAFreshSavedFile() throws Exception {
    run(expandIntent());
    actions();
    // Clearing the static playlist makes the load come from the saved file.
    Audio195573_PlaylistManager.setCurrentPlaylist(null);

    run(loadIntent());
    assertEquals(List.of("PLAYLIST_LOADED"), actions());
    Playlist loaded = Audio195573_PlaylistManager.getCurrentPlaylist();
    assertEquals(5, loaded.size());
    // The id comes back from the file.
    assertEquals("com.zennerel.instrumentalmusic.Audio195573", loaded.id);

    File file = new File(context.getFilesDir(), FILE);
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Back-dates the saved timestamp by two days, past the one-day max age.
      out.write(json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes(StandardCharsets.UTF_8));
    }
    run(loadIntent());
    // Read before actions() clears the list: a file that is too old reports STALE.
    assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
    assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions());

    assertTrue(file.delete());
    run(loadIntent());
    // With no file the status is NOT_FOUND; both failures broadcast PLAYLIST_NOT_LOADED.
    assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
    assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions());
  }

  @Test
  public void advanceAndPreviousFollowRepeatAndShuffle() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.withResources(context, R.array.Audio195410_track_files, R.array.Audio195410_track_titles,
        R.array.Audio195410_track_descriptions, R.array.Audio195410_track_types);
    Playlist playlist = expander.build();
    // The Audio195410 arrays can be expanded, and they give five items.
    assertTrue(Playlist.isExpandable(context, R.array.Audio195410_track_types, R.array.Audio195410_track_files));
    assertEquals(5, playlist.size());

    // Previous from the start goes to the last item, index 4, before any repeat mode is set here.
    playlist.previous();
    assertEquals(4, playlist.getCurrentIndex());
    // At the last item a manual advance stays put under the default repeat mode; ALL_TRACKS then
    // makes it wrap to 0.
    playlist.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals(4, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals(0, playlist.getCurrentIndex());
    playlist.previous();
    // Previous from 0 wraps back to 4.
    assertEquals(4, playlist.getCurrentIndex());

    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.shuffle();
    boolean[] seen = new boolean[5];
    // Five shuffled advances over five items must land on every index.
    for (int i = 0; i < 5; i++) {
      playlist.advance(Playlist.AdvanceReason.MANUAL);
      seen[playlist.getCurrentIndex()] = true;
    }
    for (boolean s : seen) {
      assertTrue(s);
    }
    assertNotNull(playlist.getCurrentItem());
  }
}
