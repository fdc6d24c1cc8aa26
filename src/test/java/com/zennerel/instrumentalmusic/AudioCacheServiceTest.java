/*
 * Tests AudioCacheService in Robolectric against a local HTTP server on a free loopback port. It
 * covers downloads started by intent or through the binder, cancel, delete, loading and merging of
 * index files, and refused downloads. Results are read from the local broadcasts, which a receiver
 * collects in order, and from the service's own queries. The await helper plays the system's part:
 * it hands each service start the app asks for to a created service, then runs the main looper
 * until a condition holds. The static stash of indexes and java.io.tmpdir are reset after each
 * test.
 */
package com.zennerel.instrumentalmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The cache service driven as the screens drive it: by intent and through its binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Prefix shared by the service's action, extra and broadcast names.
   */
  private static final String P = "com.zennerel.instrumentalmusic.";
  /**
   * Body of every track the server sends. The slow path sends it repeatedly, so a finished slow
   * download is at least this long.
   */
  private static final byte[] TRACK = "ID3 placeholder audio".getBytes();

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Service controllers keyed by class name. await reuses an existing entry, so intents for
   * AudioCacheService reach the instance created in setUp.
   */
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Every broadcast received, in order. broadcast() returns the first one with a given name, so a
   * test that repeats an action must clear this list between rounds.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Stays at one until a test or tearDown counts it down, which ends the /slow.mp3 response early.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * The JVM's own temp dir, put back in tearDown after setUp points it at the app cache dir.
   */
  private final String tmpDir = System.getProperty("java.io.tmpdir");
  private HttpServer server;
  private AudioCacheService service;
  /**
   * Start ids handed to startCommand, one higher on each start, as the system would give them.
   */
  private int startId;

  @Before
  public void setUp() throws Exception {
    // As Android sets it for an app: the cache folder is in the app's cache dir
    System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
    // Port 0 asks for any free port; url() reads the one actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/track.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // The length is sent up front, so the client gets exactly the bytes of TRACK.
      exchange.sendResponseHeaders(200, TRACK.length);
      exchange.getResponseBody().write(TRACK);
      exchange.close();
    });
    server.createContext("/page", exchange -> {
      // A page served as HTML; downloading it is expected to end in ERROR (see
      // refusedDownloadsReportError).
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, 4);
      exchange.getResponseBody().write("<p/>".getBytes());
      exchange.close();
    });
    // Sends the track over and over, every 20 ms, until released (at most 10 s)
    server.createContext("/slow.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // Length 0 makes the server send the body in chunks with no known end, so the download keeps
      // running until the loop stops.
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream body = exchange.getResponseBody()) {
        for (int i = 0; i < 500 && release.getCount() > 0; i++) {
          body.write(TRACK);
          body.flush();
          Thread.sleep(20);
        }
      } catch (Exception e) {
        // the client went away
      }
    });
    server.start();

    // Listens for the seven cache broadcast actions the tests wait on.
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
      filter.addAction(P + "AudioCache.broadcast." + name);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);

    // Created but not started: the first started intent that await runs goes to this same
    // controller through the services map.
    ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    services.put(AudioCacheService.class.getName(), controller);
    // The screen's cast on connect
    service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
  }

  @After
  public void tearDown() {
    // Ends any /slow.mp3 loop still sending, before the server is stopped with no grace delay.
    release.countDown();
    server.stop(0);
    System.setProperty("java.io.tmpdir", tmpDir);
    // The stash of indexes is static: each test starts with none
    for (String name : new String[] {"audio_cache.dat", "Audio195573_cache.dat", "Audio195644_cache.dat", "Audio195651_cache.dat"}) {
      AudioCacheService.putCacheMap(name, null);
    }
  }

  private String url(String path) {
    // Loopback URL on the port the server really bound.
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Runs the services the app started, as the system would, and its main looper, until done. */
  private void await(BooleanSupplier done) throws Exception {
    // Polls every 5 ms for at most 10 s. The condition is checked after one full pass, so await(()
    // -> true) runs exactly one pass of starts and looper work.
    for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
      // Drains every start the app asked for. A service class not seen yet is built and created
      // first, as the system does on the first start.
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
          services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        }
        // Each start goes to the single controller for that class, with a fresh start id.
        services.get(name).withIntent(intent).startCommand(0, ++startId);
      }
      // Runs what the services posted to the main thread, which delivers the local broadcasts into
      // the list.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      // Fails the test once the 10 s deadline passes without the condition holding.
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  private Intent broadcast(String name) {
    for (Intent intent : broadcasts) {
      // First match only; later broadcasts with the same name are ignored.
      if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) return intent;
    }
    return null;
  }

  private void download(String uri) {
    // The DOWNLOAD intent with the URI and AUTOPLAY set to false.
    app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
        .putExtra(P + "extra.FROM_URI", uri)
        .putExtra(P + "extra.AUTOPLAY", false));
  }

  @Test
  public void downloadIntentCachesTrackAndSavesIndex() throws Exception {
    // Names the index file the service saves to, so the save can be read back from the app's
    // files.
    service.setCurrentFile("audio_cache.dat");
    String uri = url("/track.mp3");
    download(uri);
    // DOWNLOADED is read below without waiting for it, so the test relies on it coming no later
    // than SAVED.
    await(() -> broadcast("SAVED") != null);

    Intent downloaded = broadcast("DOWNLOADED");
    assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
    String path = downloaded.getStringExtra(P + "extra.TO_PATH");
    // The cached file holds exactly the bytes the server sent.
    assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
    // Reads the index back from the saved file rather than from the service, to check what was
    // written.
    AudioCacheMap saved = AudioCacheLoader.read(app.getFileStreamPath("audio_cache.dat"));
    assertTrue(saved.isDownloaded(uri));
    assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
    assertEquals(path, saved.getCachePath(uri));
  }

  @Test
  public void downloadOfCachedTrackReportsItAndLeavesForeground() throws Exception {
    // A start with an empty URI, run for one pass, must leave no foreground notification behind.
    download("");
    await(() -> true);
    assertNull(shadowOf(service).getLastForegroundNotification());

    String uri = url("/track.mp3");
    download(uri);
    await(() -> broadcast("DOWNLOADED") != null);

    // Asking again for a cached URI answers ALREADY_IN_CACHE with the existing cache path, and
    // again leaves no foreground notification.
    download(uri);
    await(() -> broadcast("ALREADY_IN_CACHE") != null);
    assertEquals(service.getCachePath(uri), broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    assertNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void cancelStopsRunningDownload() throws Exception {
    String uri = url("/slow.mp3");
    // Started through the binder method rather than by intent. The slow response keeps the
    // transfer running long enough for the cancel.
    service.download(uri);
    await(() -> broadcast("DOWNLOADING") != null);
    // Path of the partial file, kept to check that it is removed.
    String path = service.getCachePath(uri);

    service.cancelDownload(uri);
    // The state ends CANCELLED, the partial file is gone and the URI is not counted as downloaded.
    await(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
    assertFalse(new File(path).exists());
    assertFalse(service.isDownloaded(uri));
  }

  @Test
  public void deleteIntentRemovesCachedFile() throws Exception {
    String uri = url("/track.mp3");
    download(uri);
    await(() -> broadcast("DOWNLOADED") != null);
    String path = service.getCachePath(uri);
    assertTrue(new File(path).exists());

    // DELETE for a cached URI removes its file and puts the item back to READY.
    app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
        .putExtra(P + "extra.FROM_URI", uri));
    await(() -> broadcast("DELETED") != null);
    assertFalse(new File(path).exists());
    assertFalse(service.isDownloaded(uri));
    assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
  }

  @Test
  public void currentFileLoadsAndMergeTakesInOldIndex() throws Exception {
    AudioCacheMap shared = new AudioCacheMap(null);
    shared.setStatus("http://a", CacheItem.CacheState.DOWNLOADED);
    AudioCacheSaver.write(app, "audio_cache.dat", shared);
    AudioCacheMap old = new AudioCacheMap(null);
    old.setStatus("http://b", CacheItem.CacheState.QUEUED);
    AudioCacheSaver.write(app, "Audio195573_cache.dat", old);

    // Loading the shared index and then merging the old one must track both URIs with their
    // states, and remove the old file.
    service.setCurrentFile("audio_cache.dat");
    service.mergeCache("Audio195573_cache.dat");
    await(() -> service.isTracked("http://a") && service.isTracked("http://b"));
    await(() -> !app.getFileStreamPath("Audio195573_cache.dat").exists());
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem("http://a").state);
    assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://b").state);

    // The merged index is what the next save writes; the old index is not merged again
    app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
    await(() -> broadcast("SAVED") != null);
    assertTrue(AudioCacheLoader.read(app.getFileStreamPath("audio_cache.dat")).isTracked("http://b"));
    service.mergeCache("Audio195573_cache.dat");
    // No start was asked for: with the old file gone, a second merge does nothing.
    assertTrue(shadowOf(app).getNextStartedService() == null);
  }

  @Test
  public void downloadFinishingAfterIndexSwitchIsMarkedInItsOwnIndex() throws Exception {
    // Worked case: the download starts while Audio195644_cache.dat is current, and the service
    // switches to Audio195651_cache.dat mid-transfer. Then the latch releases the slow response.
    // The finished download must be recorded, with its path, in the first index and stay out of
    // the second.
    service.setCurrentFile("Audio195644_cache.dat");
    String uri = url("/slow.mp3");
    service.download(uri);
    await(() -> broadcast("DOWNLOADING") != null);
    service.setCurrentFile("Audio195651_cache.dat");
    // Ends the slow response, so the download completes after the switch.
    release.countDown();
    await(() -> broadcast("DOWNLOADED") != null);

    String path = broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    // At least one TRACK was sent before the release and more may have followed, hence the
    // at-least check.
    assertTrue(new File(path).length() >= TRACK.length);
    AudioCacheMap old = AudioCacheLoader.read(app.getFileStreamPath("Audio195644_cache.dat"));
    assertTrue(old.isDownloaded(uri));
    assertEquals(path, old.getCachePath(uri));
    assertFalse(service.isTracked(uri));
  }

  @Test
  public void refusedDownloadsReportError() throws Exception {
    // Two refusals: an HTML page, and a path that no server context matches, which the JDK server
    // answers with 404.
    for (String path : new String[] {"/page", "/missing.mp3"}) {
      String uri = url(path);
      // Cleared each round so the first ERROR cannot satisfy the second wait.
      broadcasts.clear();
      service.download(uri);
      await(() -> broadcast("ERROR") != null);
      Intent error = broadcast("ERROR");
      // The error names the URI in its FILE extra and carries a message. The item is left in ERROR
      // with no file at its cache path.
      assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
      assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
      assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
      assertFalse(new File(service.getCachePath(uri)).exists());
    }
  }
}
