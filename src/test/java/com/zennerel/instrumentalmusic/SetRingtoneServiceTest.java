/*
 * Sends two intents to SetRingtoneService through Robolectric's intent-service controller. A local
 * receiver records each RINGTONE_SET or ERROR broadcast by the last segment of its action. The
 * first intent carries a three-byte temporary file and expects the bytes to be copied to the
 * media-store row and made the default alarm. The second carries an asset item and expects an
 * error, with the replies in call order.
 */
package com.zennerel.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> answers = new ArrayList<>();

  /**
   * Builds an intent with the item, the folder "audio" and the sound type. handleIntent runs
   * onHandleIntent synchronously, and idling the main looper delivers the local broadcasts.
   */
  private void setSound(AudioItem item, int type) {
    Intent intent = new Intent(context, SetRingtoneService.class)
        .putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.AUDIO_ITEM", item)
        .putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.AUDIO_FOLDER", "audio")
        .putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.RINGTONE_TYPE", type);
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void copiesTheTrackAndMakesItTheDefaultSoundOrAnswersError() throws Exception {
    IntentFilter filter = new IntentFilter("com.zennerel.instrumentalmusic.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.zennerel.instrumentalmusic.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        // The greedy pattern strips everything up to the last dot, leaving RINGTONE_SET or ERROR.
        answers.add(intent.getAction().replaceAll(".*\\.", ""));
      }
    }, filter);
    File track = File.createTempFile("track", ".mp3");
    Files.write(track.toPath(), new byte[] {1, 2, 3});
    Uri stored = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1); // the first insert's row
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    // Whatever the service writes to that URI through the content resolver lands in copy.
    shadowOf(context.getContentResolver()).registerOutputStream(stored, copy);

    setSound(new AudioItem(track.toURI().toString(), "Track", "", AudioItem.Source.URL), RingtoneManager.TYPE_ALARM);
    // Reads the default alarm URI back from the system settings that the service set.
    assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    assertArrayEquals(new byte[] {1, 2, 3}, copy.toByteArray());
    setSound(new AudioItem("missing.mp3", "Missing", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);

    // The order matches the two setSound calls: success first, then the error.
    assertEquals(List.of("RINGTONE_SET", "ERROR"), answers);
  }
}
