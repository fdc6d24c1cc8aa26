/*
 * Runs the inherited screen-job tests on Audio195651 with "Flute". One more test points a row at a
 * local server that answers with text that is not a status page, then checks the track-info dialog
 * after two openings.
 */
package com.zennerel.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Audio195651Test extends ScreenJobsTest<Audio195651> {
  public Audio195651Test() {
    super(Audio195651.class, "Flute");
  }

  @Test
  public void aStreamPageThatCannotBeReadIsNotAskedForAgain() throws Exception {
    // Counts the requests the local page receives; serveStatusPage is handed this counter.
    AtomicInteger asked = new AtomicInteger();
    HttpServer server = serveStatusPage("not a status page", asked);
    try {
      // Points row 2 at the local server's root, so its track-info lookup asks there.
      item(2).uri = "http://localhost:" + server.getAddress().getPort() + "/";
      app.pickFromRowMenu(screen, 2, R.string.audio_context_menu_track_info);
      // Waits for the dialog, closes it with its positive button and runs pending work, so the
      // second opening starts from a closed dialog.
      app.waitFor(() -> screen.showingTrackInfo);
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      app.run();
      assertFalse(screen.showingTrackInfo);

      // The second opening of the same row, while the server is still up and would still count a
      // request.
      app.pickFromRowMenu(screen, 2, R.string.audio_context_menu_track_info);
    } finally {
      server.stop(0);
    }
    assertTrue(screen.showingTrackInfo);
    // Only one request was made: the unreadable page was not fetched again. The dialog still shows
    // the row's title and hides the SHOUTcast section.
    assertEquals(1, asked.get());
    assertEquals(titles[2], infoText(R.id.title_text));
    assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
  }
}
