/*
 * Tests the background lookups under Robolectric: RemoteInfoTask fetches a listener-status page
 * from a local HttpServer, while AssetInfoTask and FileInfoTask read tags through the shadowed
 * MediaMetadataRetriever. Each task reports to a Calls recorder, and await pumps the main looper
 * because the callbacks are expected to arrive there. The cases pin the parsed status fields, the
 * error codes -1 and -3, each followed by the shared TrackResult.empty(), and a single null
 * TrackInfo when the source cannot be opened.
 */
package com.zennerel.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

  /** Records the callbacks in order, each with whether it ran on the main thread. */
  static final class Calls implements RemoteInfoTask.ResultCallback, InfoCallback {
    final List<Object> calls = new ArrayList<>();
    boolean onMainThread = true;

    private void add(Object... call) {
      // With &=, one callback off the main thread leaves the flag false for good, so await fails
      // even if every later call is on the main thread.
      onMainThread &= Looper.myLooper() == Looper.getMainLooper();
      // One-argument callbacks are stored as they are, and onError's url and code are stored as a
      // list, which is how await tells an error from a final result.
      calls.add(call.length == 1 ? call[0] : Arrays.asList(call));
    }

    @Override public void onResult(TrackResult result) { add(result); }
    @Override public void onError(String url, int code) { add(url, code); }
    @Override public void onTrackInfo(TrackInfo info) { add(info); }

    /** Runs the main looper until a result or tag callback came, at most 10 s. */
    Calls await() throws InterruptedException {
      // The loop keeps going while nothing has arrived or the last call is an error list, since
      // onResult follows onError; 1000 rounds with a 10 ms sleep bound the wait near 10 s.
      for (int i = 0; i < 1000 && (calls.isEmpty() || calls.get(calls.size() - 1) instanceof List); i++) {
        // idle runs whatever the task has posted to the main looper so far, and the sleep gives
        // the worker thread time to post more.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
      }
      assertTrue(onMainThread);
      return this;
    }
  }

  private static HttpServer serve(String page) throws Exception {
    // Port 0 lets the system pick a free port, and the server answers only paths under /7.html, so
    // the remote tests pass only if the task fetches that page on the stream's host and port
    // rather than /stream.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      byte[] body = page.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  private static String streamUrl(int port) {
    return "http://127.0.0.1:" + port + "/stream";
  }

  @Test
  public void remoteInfoTaskReadsTheStreamStatusPage() throws Exception {
    // Seven comma fields are expected to map to 12 current, 1 online, 40 peak, 100 max, 9 unique
    // and 128 bitrate, followed by the title, which keeps its own comma, so only the first six
    // commas may split.
    HttpServer server = serve("<html><body>12,1,40,100,9,128,Quartet - Live, Part 2</body></html>");
    try {
      Calls calls = new Calls();
      new RemoteInfoTask(calls).execute(streamUrl(server.getAddress().getPort()));

      TrackResult result = (TrackResult) calls.await().calls.get(0);
      assertEquals(1, calls.calls.size());
      assertEquals(12, result.currentListeners);
      assertEquals(1, result.online);
      assertEquals(40, result.peakListeners);
      assertEquals(100, result.maxListeners);
      assertEquals(9, result.uniqueListeners);
      assertEquals(128, result.bitrate);
      assertEquals("Quartet - Live, Part 2", result.getStreamTitle());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void failedRemoteLookupsReportTheUrlThenTheEmptyResult() throws Exception {
    HttpServer server = serve("<html><body>Server is down</body></html>");
    int closedPort;
    // Opening and then closing a socket yields a port that nothing listens on, so the second
    // lookup meets a refused connection, which is expected to give code -3.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    try {
      String badPage = streamUrl(server.getAddress().getPort());
      Calls calls = new Calls();
      new RemoteInfoTask(calls).execute(badPage);
      assertEquals(Arrays.asList(badPage, -1), calls.await().calls.get(0));
      assertSame(TrackResult.empty(), calls.calls.get(1));

      Calls none = new Calls();
      new RemoteInfoTask(none).execute(streamUrl(closedPort));
      assertEquals(Arrays.asList(streamUrl(closedPort), -3), none.await().calls.get(0));
      assertSame(TrackResult.empty(), none.calls.get(1));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void assetInfoTaskReadsTheAssetsTags() throws Exception {
    AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio195573_1.mp3");
    // The host's retriever reads no files: it gives the tags set for this source
    DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartet");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Strings");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

    Calls calls = new Calls();
    new AssetInfoTask(calls).execute(asset);

    TrackInfo info = (TrackInfo) calls.await().calls.get(0);
    assertEquals("Quartet", info.artist);
    assertEquals("Strings", info.album);
    assertEquals("1999", info.year);
  }

  @Test
  public void tagTasksGiveNullWhenTheSourceCannotBeRead() throws Exception {
    String missing = new File("missing.mp3").getAbsolutePath();
    // This makes setDataSource on this path throw, as it would for a file that cannot be read, and
    // the task must then answer with exactly one null.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
    Calls calls = new Calls();
    new FileInfoTask(calls).execute(missing);
    assertNull(calls.await().calls.get(0));
    assertEquals(1, calls.calls.size());
  }
}
