/*
 * Handles each request on the IntentService worker thread. It reads the track from the assets
 * under AUDIO_FOLDER or from its URL, inserts a new external audio entry flagged for the chosen
 * sound type, copies the bytes into it and makes it the default. The result is a local broadcast
 * whose action alone tells success from failure.
 */
package com.zennerel.instrumentalmusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the media store's ringtone, notification or alarm folder and makes it the
 * default sound of that type; answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

  /**
   * Senders and receivers must use these exact prefixed strings for the extras and actions.
   */
  private static final String PREFIX = "com.zennerel.instrumentalmusic.SetRingtoneService.";
  private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
  private static final String ERROR = PREFIX + "ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
    String folder = intent.getStringExtra(AUDIO_FOLDER);
    // When the extra is missing, the type defaults to ringtone.
    int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    String action = ERROR;
    // An asset is opened at folder + "/" + uri: folder "music" and uri "a.mp3" open "music/a.mp3".
    try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream()) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      // Any type other than alarm or notification is stored in the ringtones folder.
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
          : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
      // For each of the three known types exactly one flag is true; for any other value all three
      // are false.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      try (OutputStream out = getContentResolver().openOutputStream(uri)) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
      }
      // This runs after the output stream has closed, so the default points at a fully written
      // entry.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      action = RINGTONE_SET;
    }
    catch (IOException e) {
      // action stays ERROR
    }
    // The broadcast carries no extras, so a receiver cannot tell which track or type it concerns.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
  }
}
