package com.zennerel.instrumentalmusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio playlist screen. It binds the AudioService for playback and listens for local broadcasts
 * from that service, the playlist manager and the ringtone service. Row clicks and row context
 * menus arrive through the AudioListAdapter listener interfaces.
 */
public class Audio195573 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener
{

  /*
  ** Local fields
  */

  private static boolean enabled = true;

  private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();
  protected LinearLayoutManager layoutManager;

  /** Receives broadcasts from {@link AudioService} */
  private AudioServiceReceiver audioServiceReceiver;

  protected RecyclerView recyclerView;

  TrackInfoTask infoTask;

  AudioItem pendingTrackItem;

  // Currently shown track info if showingTrackInfo is true
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  private View trackInfoView;

  private Playlist playlist;
  private boolean playlistExpandable;
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  private boolean progressRunning;

  private CacheHolder actionTask;
  private boolean retainingInstance;

  private SeekBar seekBar;

  // TextViews for current song position etc.
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;

  // Play/Pause buttons
  private ImageButton playButton;
  private ImageButton pauseButton;
  int defaultTitleResId = -1;

  // Local broadcast listener for PlaylistManager messages
  private PlaylistManagerReceiver playlistManagerReceiver;

  // local broadcast manager
  private LocalBroadcastManager localBroadcastManager;

  // Broadcast receiver for SetRingtoneService messages
  private SetRingtoneReceiver setRingtoneReceiver;

  // Pending permission request (set when we request permission, cleared when we receive the result)
  private int pendingPermissionRequest = -1;
  private int pendingRingtoneIndex = -1;

  /** The player type read from the podcast preferences. */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;

  private int primaryTextColor = -536870913;
  private int secondaryTextColor = -536870913;

  /**
   * Whether the background audio service is bound.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /** Whether we can set a ringtone */
  private boolean ringtoneAllowed = false;
  /** Whether we can set a notification sound */
  private boolean notificationAllowed = false;
  /** Whether we can set an alarm sound */
  private boolean alarmAllowed = false;
  /** Whether we should offer the user the ability to send a "Now playing..." message. */
  private boolean shareAllowed = false;
  private boolean shareMenuVisible = false;
  private boolean blinkState = false;
  private final Handler handler = new Handler();

  // Bound background service
  private AudioService audioService;

  // Bound background cache service
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  private int displayRotation = -1;

  // Index of the track to start playing when the activity starts, or -1
  private int autoPlayTrack = -1;

  private String statusText;
  private int toolbarColor;

  private CacheSyncTask cacheSyncTask;
  private boolean refreshPending;

  /*
   * Public methods
   */

  /**
   * Starts playing the selected track.
   */
  @Override
  public void onTrackClick(final int position)
  {
    if (position < 0) return;

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);

        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone and notification sound menu items
      // Do not set ringtone if there is no telephony (like on a tablet)
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The context menu items store the playlist position as their item id and the action as their
    // group id. Any item without a position (id -1) goes to the superclass.
    int position = menuItem.getItemId();

    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }

    switch (menuItem.getGroupId()) {
      // Ringtone and Notification branches do basically the same thing if set.
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            // Try to set the ringtone
            setRingtoneWithPermission(1, position);
          }
          else {
            // Try to set the ringtone; the user will be asked for permission
            requestWriteSettingsPermission(1, position);
          }
        }
        break;

      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            // Try to set the notification sound
            setRingtoneWithPermission(2, position);
          }
          else {
            // Try to set the notification sound; the user will be asked for permission
            requestWriteSettingsPermission(2, position);
          }
        }
        break;

      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            // Try to set the alarm sound
            setRingtoneWithPermission(3, position);
          }
          else {
            // Try to set the alarm sound; the user will be asked for permission
            requestWriteSettingsPermission(3, position);
          }
        }
        break;

      case 6:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            // This result is discarded. Whether the item is live is decided later, in
            // onPrepareDialog.
            item.source.isLive();
            pendingTrackItem = item;
            // Dialog 3 is the progress dialog. onPrepareDialog starts the info task for
            // pendingTrackItem, and the finished task replaces dialog 3 with dialog 2.
            showDialog(3);
          }
        }
        break;

      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 4:
        if (shareAllowed) {
          Intent shareIntent = null; // this will be null if no intent is created

          if (playlist != null) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
              String nowPlayingText = buildNowPlayingText(item);

              // If the text is empty, substitute a generic default message
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AccentColors.getSourceName(this, defaultTitleResId));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case 12:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);

          if (item != null && item.isDownloadable() && !item.source.isLive()) {
            if (audioCacheService != null) {
              // The cache service is running; just send it a message
              audioCacheService.download(item.uri);
              return true;
            }
            Intent intent = new Intent("com.zennerel.instrumentalmusic.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", item.uri);
            intent.putExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        break;

      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(position);

          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
            return true;
          }
        }
        break;

      case 11:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);

          if (item != null && item.isDownloadable() && !item.source.isLive()) {
            // Put together the PendingIntent used by the AudioCacheService to start the AudioService.
            // When the file has been downloaded, this PendingIntent will fire
            int requestCode = RequestCodes.next();

            Playlist playlist = this.playlist;
            String currentTrackTitle = item.title;
            Intent playIntent = new Intent("com.zennerel.instrumentalmusic.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYLIST_MANAGER_PREFIX",
                Audio195573_PlaylistManager.getActionPrefix());

            // If the title is known, pass it along
            if (currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
              playIntent.putExtra("com.zennerel.instrumentalmusic.extra.TITLE", currentTrackTitle);
            }

            // PendingIntent that will restart the playlist load
            Intent loadIntent = Audio195573_PlaylistManager.createLoadIntent(this, "Audio195573_playlist.json");
            playIntent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent playPendingIntent
                = PendingIntent.getService(this, requestCode, playIntent, 0);
            // The ArrayIndexOutOfBounds-free path: a null PendingIntent means playback cannot be
            // scheduled, so the user is told instead of queueing a download that would never play.
            if (playPendingIntent != null) {
              if (audioCacheService != null) {
                // The cache service is running; just send it a message
                audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
              }
              else {
                Intent intent = new Intent("com.zennerel.instrumentalmusic.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", item.uri);
                intent.putExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY", true);
                intent.putExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
            return true;
          }
        }
        break;

      case 19:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);

          if (item != null) {
            if (audioCacheService != null) {
              // Audio cache service running; send it a message to delete the file
              audioCacheService.deleteFile(item.uri);
            }
            else {
              // Audio cache service not running; start an intent to delete the file
              Intent intent
                  = new Intent("com.zennerel.instrumentalmusic.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", item.uri);
              startService(intent);
            }
            return true;
          }
        }
        break;

      case 16:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position))
        {
          // Groups 16 and 17 act only when the service is playing this same playlist. This keeps a
          // row menu from pausing or stopping another screen's audio.
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;

      case 17:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position))
        {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;

      case 18:
        if (audioService != null && playlist != null) {
          boolean resetRequired = false;
          // Reset position to start of track
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // Seek to start of current track
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getTrackUri(position), 0);
            }
            resetRequired = true;
          }
          else {
            if (audioCacheService != null) {
              // Update the tracked progress so it appears as though the track was reset
              audioCacheService.updateProgress(playlist.getTrackUri(position), 0);
              resetRequired = true;
            }
          }
          // The rows show progress, so the whole list is redrawn after a reset.
          if (resetRequired) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              // Reset progress
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }

  /**
   * Builds a string that describes the audio track.
   *
   * @param item the AudioItem that describes the track.
   * @return a string describing the track, suitable for sharing.
   */
  private String buildNowPlayingText(AudioItem item) {
    // An item that is null or has neither title nor URI yields the plain "listening to" string
    // with an empty argument. Callers check for an empty result, but this method never returns
    // one.
    String nowPlayingText = "";

    if (item != null) {
      String title = item.title;

      // The desired form is something like: title (album, artist, year) address.
      // The parenthesized attributes are optional; only those present are joined
      // with a comma and space.
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Only the present attributes are joined. Examples: album and year give "Title (Album,
        // 1999)"; artist alone gives "Title (Artist)"; none of the three gives "Title" with no
        // parentheses.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";

          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          }
          else {
            if (hasArtist) {
              title += artist;
              if (hasYear) {
                title += ", " + year;
              }
            }
            else {
              if (hasYear) {
                title += year;
              }
            }
          }
          title += ")";
        }

        // For the URI, if there is a title put a leading space
        if (item.hasShareableUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        nowPlayingText = title;
      }
      else {
        // No title; use the address if there is one
        String uri = item.uri;

        if (uri != null && uri.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, nowPlayingText);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {

    // The do/while(false) runs once. Its only effect is that the pending fields are cleared after
    // every switch branch, including the default one.
    do {
      switch (requestCode) {
        case 1:
          // If request is cancelled, the result arrays are empty
          // If permission is granted for this branch, set the ringtone
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
          }
          break;

        case 2:
          // If request is cancelled, the result arrays are empty
          // If permission is granted for this branch, set the notification sound
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;

        case 3:
          // If request is cancelled, the result arrays are empty
          // If permission is granted for this branch, set the alarm sound
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
          }
          break;

        default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
      }

      // Clear the pending request cache
      pendingPermissionRequest = -1;
      pendingRingtoneIndex = -1;
    } while (false);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the system write-settings screen gives no grant result, so canWriteSettings()
    // is checked again. The pending type and index are kept only when permission was granted, so
    // the ringtone step can continue into the storage-permission check.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingRingtoneIndex != -1) {
          setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneIndex);
        }
      }
      else {
        // Clear the pending request
        pendingPermissionRequest = -1;
        pendingRingtoneIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Sets the ringtone or other system sound, asking for storage permission first if needed.
   *
   * @param type the ringtone type
   * @param position the position of the item in the playlist
   */
  private void setRingtoneWithPermission(int type, int position) {
    // Asynchronous request. If permission is granted, the result callback will set the ringtone
    // See onRequestPermissionsResult
    int requestCode = type;

    // Save the request type and position
    pendingPermissionRequest = requestCode;
    pendingRingtoneIndex = position;

    // Check to see if we have permission to write to external storage
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain to the user why we need to write to external storage
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingPermissionRequest is read when the button is pressed, not when the
                    // dialog was built. If another request overwrote it in between, that newer
                    // type is requested.
                    ActivityCompat.requestPermissions(
                        Audio195573.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Clear pending settings and permission request
                    pendingPermissionRequest = -1;
                    pendingRingtoneIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Clear pending settings and permission request
                pendingPermissionRequest = -1;
                pendingRingtoneIndex = -1;
              }
            });

      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else {
      // We have permission. Set the sound.
      switch (pendingPermissionRequest) {
        case 1:
          setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      // Clear pending settings and permission request
      pendingPermissionRequest = -1;
      pendingRingtoneIndex = -1;
    }
  }


  /**
   * The first step of the two-step flow: the user is sent to the system screen that grants
   * write-settings access. onActivityResult then continues with the storage permission.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    pendingPermissionRequest = type;
    pendingRingtoneIndex = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI must name this app so the settings screen opens on its own
                // entry.
                intent.setData(Uri.parse("package:com.zennerel.instrumentalmusic"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Clear the pending request
                pendingPermissionRequest = -1;
                pendingRingtoneIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Clear the pending request
            pendingPermissionRequest = -1;
            pendingRingtoneIndex = -1;
          }
        });
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch(id) {
      case 2:
        // Displays track information
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        // Dialog 2 shows track info. Closing or cancelling it clears showingTrackInfo, so the
        // dialog is not reshown after a restart.
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialogInterface, int i)
              {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case 3:
        dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancel any running task
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // Dialog 2 can be prepared during a restore before any info exists. Without valid data its
      // views are left untouched.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }
      TextView text;
      View divider;

      text = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (text != null) {
        String title = trackInfoTitle;

        if (title == null || title.length() <= 0) {
          title = getString(R.string.track_has_no_title);
        }
        text.setText(title);
      }
      text = null;
      divider = null;

      // Each optional field hides its heading, divider line and text together, so an empty field
      // leaves no empty section behind.
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      divider = trackInfoView.findViewById(R.id.artist_line);
      text = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
        if (divider != null) divider.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(trackInfoArtist);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
        if (divider != null) divider.setVisibility(View.GONE);
        if (text != null) text.setVisibility(View.GONE);
      }

      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      divider = trackInfoView.findViewById(R.id.album_line);
      text = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
        if (divider != null) divider.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(trackInfoAlbum);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
        if (divider != null) divider.setVisibility(View.GONE);
        if (text != null) text.setVisibility(View.GONE);
      }

      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      divider = trackInfoView.findViewById(R.id.year_line);
      text = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
        if (divider != null) divider.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(trackInfoYear);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
        if (divider != null) divider.setVisibility(View.GONE);
        if (text != null) text.setVisibility(View.GONE);
      }

      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      divider = trackInfoView.findViewById(R.id.shoutcast_line);
      text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
        if (divider != null) divider.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(trackInfoShoutcast);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
        if (divider != null) divider.setVisibility(View.GONE);
        if (text != null) text.setVisibility(View.GONE);
      }

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      divider = trackInfoView.findViewById(R.id.description_line);
      text = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
        if (divider != null) divider.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(trackInfoDescription);
          text.setVisibility(View.VISIBLE);

          // Restore the scroll position
          final View dialogView = trackInfoView;
          final ScrollView scrollView
              = (ScrollView) dialogView.findViewById(R.id.scrollview);

          if (scrollView != null) {
            // The scroll position is applied after layout. Scrolling before the text has been
            // measured would be clamped to 0.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else {
        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
        if (divider != null) divider.setVisibility(View.GONE);
        if (text != null) text.setVisibility(View.GONE);
      }
      text = null;
      divider = null;
    }
    else if (id == 3) {
      // Start the track info task for the selected track
      final AudioItem item = pendingTrackItem;

      if (item != null) {
        // Live streams are queried for stream metadata. Assets and files are read for their
        // embedded tags instead.
        if (item.source.isLive()) {
          // Live stream
          // Fetch the stream metadata unless this URI was the last one reported as bad HTML
          if (isNewBadHtml(item.uri)) {
            pendingTrackItem = item;
            final RemoteInfoTask.ResultCallback callback = new Audio195573_TrackResultCallback(this, item);

            infoTask = new RemoteInfoTask(callback);
            ((RemoteInfoTask) infoTask).execute(new String[] {item.uri});
          }
          else {
            // Bad HTML; show what we have without stream metadata
            showTrackInfo(item, TrackResult.empty());
          }
        }
        else {
          // Not live (asset or file)
          pendingTrackItem = item;
          final InfoCallback callback = new Audio195573_TrackInfoCallback(this, item);

          if (item.isAsset()) {
            // Asset
            infoTask = new AssetInfoTask(callback);

            // Asset path is "folder/uri"
            try {
              // Asset tracks live under the playlist folder when one is set. Example: folder
              // "music" and uri "a.mp3" give "music/a.mp3".
              String assetPath = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              boolean folderSpecified = folder != null && !"".equals(folder);

              if (folderSpecified) {
                assetPath = folder + "/" + assetPath;
              }
              ((AssetInfoTask) infoTask).execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
            }
            catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new Audio195573_TrackInfoFallbackRunnable(this, item));
              }
            }
          }
          else {
            infoTask = new FileInfoTask(callback);
            ((FileInfoTask) infoTask).execute(new String[] {item.uri});
          }
        }
      }
      else {
        // No valid item
        if (handler != null) {
          // If there is no item (for example when the activity is restored without one), the
          // progress dialog is removed so it does not spin forever.
          handler.post(new Audio195573_TrackInfoErrorRunnable(this));

        }
      }
    }
  }

  /**
   * Checks whether the URI differs from the last one that returned bad HTML.
   *
   * @param uri the page being requested
   * @return true if the URI is non-null and is not the last one reported as bad HTML
   */
  private boolean isNewBadHtml(String uri) {
    // A null URI returns false, so a live item with no URI shows its info without a remote fetch.
    return uri != null && !uri.equals(lastBadHtml);
  }

  // When non-null it holds the last URI that returned an invalid HTML response
  volatile String lastBadHtml;

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    /*
    ** Update the shuffle mode menu items
    */
    // Current menu item
    MenuItem topItem = menu.findItem(R.id.shuffle_mode);

    if (topItem != null) {
      SubMenu shuffleMenu = topItem.getSubMenu();

      if (shuffleMenu != null) {
        // Only the shuffle state is checked. This relies on the submenu being a checkable group,
        // which unchecks the other item.
        MenuItem modeItem = shuffleMenu.findItem(
            getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        // Check whichever state is current
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    /*
    ** Update the repeat menu items
    */
    // Current menu item
    topItem = menu.findItem(R.id.repeat_mode);

    if (topItem != null) {
      SubMenu repeatMenu = topItem.getSubMenu();

      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        MenuItem modeItem = null;
        int modeId = R.id.repeat_mode_off;

        switch (repeatMode) {
          case OFF:
            modeId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            modeId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            modeId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        modeItem = repeatMenu.findItem(modeId);

        // Check whichever state is current
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          int drawableId = R.drawable.ic_share_black_24dp;
          shareMenuItem.setIcon(drawableId);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // The spinner was requested before the menu existed, so it is started now that the refresh
      // item is available.
      if (progressRunning) {
        startRefreshSpinner();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // This is the superclass's three-argument overload, with the menu already inflated here.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    String shareText = "";
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.share:
      {
        handled = true;

        String stateText = "";

        // If the audio service has a track, use its title and URI.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track)))
          {
            stateText = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null && currentItem.hasShareableUri()) {
            if (stateText.length() > 0) {
              stateText += " ";
            }
            stateText += currentItem.uri;
          }
        }
        else {
          // No audio service track. Use the current item in the playlist, if any.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            stateText = buildNowPlayingText(playlist.getCurrentItem());
          }
        }
        shareText = stateText;

        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AccentColors.getSourceName(this, defaultTitleResId));
        }

        // Create share intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        break;
      }

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.refresh:
        handled = true;

        // Expand the playlist
        savePlaylistPosition();
        requestPlaylistExpand();

        getEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.stop:
        handled = true;
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
    }

    // Shuffle items fall through to the superclass even though they were acted on, because handled
    // stays false for them.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      else {
        return false;
      }
    }

    return true;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();

    savePlaylistPosition();

    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // If the playlist is expandable, continue with whatever the PlaylistManager last did
    if (playlistExpandable) {
      AdHelper.resume();

      PlaylistStatus status = Audio195573_PlaylistManager.getStatus(this);

      // An expanded playlist is expanded again on restart. A saved one is only reloaded when it is
      // more than 24 h (86400000 ms) old.
      if (status == PlaylistStatus.EXPANDED) {
        requestPlaylistExpand();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        // Reload the playlist, refreshing it if it is older than 24 hours
        requestPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change. onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // A fetch in progress is saved as its item, so onCreate can restart the fetch after
    // recreation.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    // The key spelling must match the one used in onCreate.
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        // The scroll offset is captured from the live view. Fields saved from an earlier state
        // would be stale.
        trackInfoScrollY = scrollView.getScrollY();

        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Set player type from preferences
    playerType = PodcastPreferences.getPlayerType(this);

    // Start and bind the background audio service if it isn't already or being started
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.zennerel.instrumentalmusic.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // Bind the cache service, which keeps the cache states of the tracks
    bindService(new Intent("com.zennerel.instrumentalmusic.AudioCache.action.START", null, this,
        AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    // Register broadcast receiver for messages from the AudioService
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zennerel.instrumentalmusic.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.zennerel.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.zennerel.instrumentalmusic.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.zennerel.instrumentalmusic.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.zennerel.instrumentalmusic.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    // Register broadcast receiver for SetRingtoneService messages
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zennerel.instrumentalmusic.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.zennerel.instrumentalmusic.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    // Register local broadcast receiver for messages from the PlaylistManager
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    stopBlinking();

    // An expandable playlist is saved on stop unless the manager is already saving or expanding,
    // since a second save would race the first.
    if (playlistExpandable && !Audio195573_PlaylistManager.isSavingOrExpanding(this)) {
      // Ask the playlist manager to save the playlist
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Release the AudioCacheService
    unbindService(cacheServiceConnection);

    // Release the AudioService
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // These views are looked up again next time, because the layout may be rebuilt before the next
    // start.
    titleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  @Override protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio195573_activity_title);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return themeHelper.isParentReachable(this, "material");
  }

  /**
   * Returns whether to use a Toolbar for the activity.
   *
   * @return {@code true}
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int background, int foreground) {
    if (background != -1) {
      toolbarColor = background;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(foreground);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio195573_activity_title);

    // Inflate the music_controls ViewStub
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id of the inflated root, so findViewById(R.id.music_controls) in
      // onToolbarSwatchReady still finds the controls.
      stub.setInflatedId(View.NO_ID);

      View musicControls = stub.inflate();
      if (musicControls == null) {
        // Inflate failed
        stub.setVisibility(View.GONE);
      }
    }

    // Connect Play and Pause buttons

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // Connect previous and next buttons

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    // Connect the shuffle and repeat indicators

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    // setHasFixedSize(true) assumes that changes to the adapter contents never change the list's
    // size.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultTitleResId == -1) {
      defaultTitleResId = AccentColors.resolve(this);
    }

    // Whether track info was being shown or fetched before the restart
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was in progress also counts as restoring track info.
      if (pendingTrackItem != null) restoringTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

      // The result is discarded.
      intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }
    refreshPending = false;

    // Check if the playlist manager is loading or expanding the playlist
    if (!Audio195573_PlaylistManager.isLoadingOrExpanding(this)) {
      // Get the playlist expandable state
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio195573_track_types,
          R.array.Audio195573_track_files);

      if (playlistExpandable) {
        // Request a load from the PlaylistManager
        needRefreshAction = true;
        // A max age of 0 requests a fresh load while track info is involved. Otherwise the saved
        // playlist is reused for up to 24 h (86400000 ms).
        if (showingTrackInfo || restoringTrackInfo) {
          // Max age of zero while track info is shown or being fetched
          requestPlaylistLoad(0L);
        }
        else {
          requestPlaylistLoad(86400000L);
        }
      }
      else {
        // Non-expanding playlists are built directly from the activity's resource arrays
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The key must match the one in requestPlaylistExpand. Both paths rely on the same key to
        // name the playlist.
        expander.key = "Audio195573/playlist_668535_617121_195573";

        Playlist.PlaylistExpander resourceExpander = expander
            .withResources(this, R.array.Audio195573_track_files,
                R.array.Audio195573_track_titles,
                R.array.Audio195573_track_descriptions,
                R.array.Audio195573_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();

        // Set the playlist in the adapter
        refreshPlaylistView();
      }
    }
    else {
      // After a restore, playlistExpandable and needRefreshAction come from the saved state, so
      // they are recomputed only on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio195573_track_types,
            R.array.Audio195573_track_files);

        needRefreshAction = playlistExpandable;
      }
      // Start the refresh progress spinner if the playlist manager is expanding the playlist
      if (Audio195573_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Initialize any ad
    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Get the display rotation
    Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (disp != null) {
      displayRotation = disp.getRotation();
    }
    // Apply the toolbar theme colors to the music controls
    applyThemeColors(-1);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      switch(v.getId()) {
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Play resumes the playlist's selected track, or index 0 when there is no playlist.
            playIntent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
            startService(playIntent);

            getEventName();
            getActivityTitleForAnalytics();
          }
          break;

        case R.id.prev:
          // Prev and next move the service's track only when it is playing this playlist.
          // Otherwise they move the list selection locally.
          if (isPlayingPlaylist()) {
            Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(prevIntent);
          }
          else {
            // Not playing; just change the selection in the playlist
            if (playlist != null) {
              playlist.previous();

              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;

        case R.id.next:
          if (isPlayingPlaylist()) {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(nextIntent);
          }
          else {
            // Not playing; just change the selection in the playlist
            if (playlist != null) {
              playlist.advance(Playlist.AdvanceReason.MANUAL);

              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;

        case R.id.pause:
          if (audioService != null) {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;

        case R.id.stop:
          if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;

        case R.id.indicator_shuffle:
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
          else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;

        case R.id.indicator_repeat:
          Playlist.RepeatMode repeatMode = getRepeatMode();
          // Each tap cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back to
          // OFF.
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;

            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;

            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
          }
          break;

        default:
          break;
      }
    }
  }

  /*
  ** Private methods
  */

  /**
   * Sets the ringtone or other system ringtone (e.g. notification).
   *
   * @param position the position of the item in the playlist that will be set as ringtone
   * @param type the type of ringtone (see {@link RingtoneManager#TYPE_ALARM RingtoneManager.TYPE_*})
   */
  private void setAsRingtone(int position, int type) {
    String externalStorageState = Environment.getExternalStorageState();

    // A ringtone requires mounted external storage. The user is told which sound type could not be
    // set.
    if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      Toast.makeText(
          this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
          .show();
    }
    else {
      // Build the intent and send it to the SetRingtoneService
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (item != null) {
          if (!item.source.isLive()) {
            // On devices without telephony, notification and alarm sounds may still be set, but a
            // ringtone may not.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
          }
          else {
            Toast.makeText(
                this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                .show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(
            this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    }
  }

  /**
   * Saves the list position and the playlist's playback state and current track.
   */
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      // Save the first completely visible item. If there is none, default to 0
      if (listIndex == -1) {
        listIndex = 0;
      }

      // This uses the activity's own preferences. The one-argument getPreferences(int) is the
      // platform method, not the private overload below.
      SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
      if (pref != null) {
        SharedPreferences.Editor edit = pref.edit();
        if (edit != null) {
          edit.putInt("listIndex", listIndex);
          if (playlist != null) {
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Shows the playlist in the list and restores its display position.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      // Set the new playlist
      AudioListAdapter adapter = new AudioListAdapter(
          this, this, this, playlist, R.layout.audio_list_row_audio195573);

      recyclerView.setAdapter(adapter);
    }
    else {
      // Set the playlist in the existing adapter
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    if (pref != null) {
      // Scroll to the last saved position
      int position = pref.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }

    if (playlist != null && audioService != null) {
      boolean autoPlay = false;

      if (autoPlayTrack >= 0) {
        boolean isPlayingRequestedPlaylist = playlist.isSameAs(audioService.getPlaylist());

        // Operator precedence: this reads as isActive() || (isPaused() && !same). A paused service
        // playing this same playlist is left alone.
        if (audioService.isActive() || audioService.isPaused() && !isPlayingRequestedPlaylist) {
          // Start playing the selected track
          playTrack(autoPlayTrack);
        }
        // autoPlayTrack is consumed only once, even when the play condition failed.
        autoPlayTrack = -1;
        autoPlay = true;
      }
      else if (refreshPending) {
        boolean isPlayingRequestedPlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isActive() || audioService.isPaused() && !isPlayingRequestedPlaylist) {
          playTrack(0);
        }
        autoPlay = true;
      }

      if (autoPlay) {
        refreshPending = false;
      }
    }
    startCacheSync();
  }

  /**
   * Requests that the PlaylistManager expand the playlist.
   */
  private void requestPlaylistExpand() {
    Intent intent
        = new Intent("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio195573_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.key = "Audio195573/playlist_668535_617121_195573";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();

    // The expander's playlist is handed to the manager through a static slot before the service
    // starts, because the manager reads it from there.
    Audio195573_PlaylistManager.setCurrentPlaylist(expander.build());

    // Launch the playlist manager to expand the playlist
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio195573_track_files);
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio195573_track_titles);
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio195573_track_descriptions);
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio195573_track_types);

    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195573_playlist.json");
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshSpinner();
  }

  /**
   * Requests that the PlaylistManager load the playlist.
   *
   * @param timeout the maximum age of the saved playlist in milliseconds
   */
  private void requestPlaylistLoad(long timeout) {
    Intent intent
        = new Intent("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.action.LOAD", null, this,
        Audio195573_PlaylistManager.class);

    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195573_playlist.json");
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
    startService(intent);
  }

  /**
   * Gets the SharedPreferences instance for the activity.
   * @return  the SharedPreferences instance for the activity or null
   *          if none could be obtained
   */
  private SharedPreferences getPreferences()
  {
    return getSharedPreferences("com.zennerel.instrumentalmusic.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Gets the current repeat mode for the Audio activity.
   * Used when creating a Playlist.
   * @return the repeat mode of the activity
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences pref = getPreferences();
    Playlist.RepeatMode repeatMode = null;

    if (pref != null)
    {
      // valueOf throws IllegalArgumentException on an unknown stored name, and it never returns
      // null. So the fallbacks below run only when pref is null.
      repeatMode = Playlist.RepeatMode.valueOf(
          pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Gets the current shuffle mode for the Audio activity.
   * Used when creating a Playlist.
   * @return the shuffle mode of the activity
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences pref = getPreferences();
    Playlist.ShuffleMode shuffleMode = null;

    if (pref != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(
          pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Saves the current playlist in the PlaylistManager.
   */
  private void savePlaylist() {
    Intent intent
        = new Intent("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.action.SAVE", null, this,
        Audio195573_PlaylistManager.class);

    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195573_playlist.json");
    Audio195573_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Returns whether the audio service is playing this activity's playlist.
   *
   * @return {@code true} if the service has this activity's playlist, {@code false} otherwise.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  private void setTrackTitle(String title) {
    statusText = title;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setCurrentTimeText(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void stopBlinking() {
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }

  /**
   * Updates the seek bar, times, title and play/pause buttons from the audio service.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The seek bar is enabled only while the service plays this playlist. Any other state resets
      // it to zero.
      if (audioService != null && isPlayingPlaylist()) {
        // Playlist that was selected is playing in the audio service
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          // Set the seekbar maximum to the duration of the track
          seekBar.setMax(audioService.getDuration());

          // If the title view is blank, set it to the service's track title
          if (titleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // Set the seekbar's current position
          int pos = audioService.getPosition();
          String currentTime;
          if (pos != -1) {
            seekBar.setProgress(pos);
            currentTime = TimeFormatter.format(pos);
          }
          else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTimeText(currentTime);

          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

          // If playing, start the progress updates
          if (audioService.isPlaying()) {
            // This starts the one-second polling loop. progressUpdater reschedules itself while
            // playing and stops once playback stops.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          // No track
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // If changed by the user, seek to the new position when the service plays this playlist
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        // The service is not playing this playlist; reset the controls
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        // Clear the progress and duration text views
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          // Reset progress
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private String getSoundTypeName(int type) {
    int soundTypeResId;

    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        soundTypeResId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        soundTypeResId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        soundTypeResId = R.string.ringtone;
        break;

      default:
        // Only the three RingtoneManager types are valid. Any other value throws an exception.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(soundTypeResId);
  }

  private Runnable blinkUpdater = new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  };

  private BlinkTimer blinkHelper = new BlinkTimer(blinkUpdater);

  /**
   * Queries the service for the current position.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) return;

      if (seekBar != null) {
        int pos = audioService.getPosition();

        if (pos != -1) {
          seekBar.setProgress(pos);

          setCurrentTimeText(TimeFormatter.format(pos));
        }
        else {
          // Position returned -1; clear the time view
          seekBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }
        // If still playing, continue updating the progress bar
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Starts playback of the specified track in the audio service.
   *
   * @param index the index of the track in the playlist
   */
  private void playTrack(int index) {
    if (playlist != null) {
      // Set the current index in the playlist
      playlist.setCurrentIndex(index);
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    // The item is taken from the adapter, which may hold a different playlist instance than
    // this.playlist.
    AudioItem item = adapter != null ? (AudioItem) ((AudioListAdapter) adapter).getItem(index) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent startIntent
          = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      // Set the current track
      startIntent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", index);
      startService(startIntent);
      // Reset the Now Playing view
      titleView = null;

      // If the service is not bound yet, the UI is refreshed by onServiceConnected instead.
      if (!serviceBound) {
        bindRequested = true;
        bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (indicator != null) {
      int colorId = 0;

      switch (repeatMode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          colorId = secondaryTextColor;
          indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          colorId = primaryTextColor;
          indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          colorId = primaryTextColor;
          indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the audio service's repeat mode, the current playlist's repeat mode, the
   * indicator icon and saves the repeat mode to the Shared Preferences.
   *
   * @param repeatMode the repeat mode to set
   * @param message the text to show in a toast, if any
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      // Set the repeat mode in the audio service
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      // Set the repeat mode in the current playlist
      playlist.repeatMode = repeatMode;
    }

    // Update the UI
    updateRepeatIndicator(repeatMode);

    // Save the repeat mode for subsequent launches
    SharedPreferences pref = getPreferences();

    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();

      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int drawableId = 0;
      int colorId = 0;

      switch (shuffleMode) {
        case SEQUENTIAL:
          drawableId = R.drawable.ic_shuffle_black_24dp;
          colorId = secondaryTextColor;
          indicator.setImageDrawable(getResources().getDrawable(drawableId));
          indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
          break;

        // SHUFFLE only recolours the icon. It keeps whatever image is already there.
        case SHUFFLE:
          colorId = primaryTextColor;
          indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Updates the shuffle and repeat indicators from the current modes.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Sets the current playlist's shuffle mode, the audio service playlist's shuffle mode, the
   * indicator icon and saves the current shuffle mode to the Shared Preferences.
   *
   * @param shuffleMode the shuffle mode to set
   * @param message the text to show in a toast, if any
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      // Set the shuffle mode in the current playlist
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Reshuffle to get a new order
        playlist.shuffle();
      }
    }
    // The audio service may be playing a different playlist, so get its current
    // playlist separately.
    Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // When both playlists hold the same tracks, the service's order is kept, so the playing
        // track does not jump.
        if (playlist == null || !svcPlaylist.hasSameTracks(playlist)) {
          // Only reshuffle the audio service's playlist if it differs from the selected playlist
          svcPlaylist.shuffle();
        }
      }
    }
    // Update the UI
    updateShuffleIndicator(shuffleMode);

    // Save the shuffle mode for subsequent launches
    SharedPreferences pref = getPreferences();
    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updatePlayPauseButtons(boolean makePauseVisible) {
    // The pause button is shown only when the service is playing this playlist, whatever the
    // caller passes.
    makePauseVisible = makePauseVisible && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (makePauseVisible) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (makePauseVisible) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is reused so that rapid messages replace each other instead of queueing.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void showTrackInfo(final AudioItem item, final TrackResult result) {
    infoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          fillTrackInfo(item, result);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /** Shows the stream status of a live item; called by the remote lookup callback. */
  static void showTrackInfo(Audio195573 activity, AudioItem item, TrackResult result) {
    activity.showTrackInfo(item, result);
  }

  /** Clears the lookup state before the track info dialog is shown. */
  static void resetTrackInfo(Audio195573 activity) {
    activity.infoTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoScrollY = 0;
  }

  /** The views of dialog 2 are filled from the fields in onPrepareDialog, which showDialog(2) runs. */
  static void updateTrackInfoViews(Audio195573 activity) {
  }

  /** Dialog 2 is built in onCreateDialog, so there is nothing to prepare beforehand. */
  static void prepareTrackInfoDialog(Audio195573 activity) {
  }

  /**
   * Fills the track info fields from a playlist item and optional stream metadata.
   */
  private void fillTrackInfo(AudioItem item, TrackResult result) {
    String shoutcastStats;

    // The result is compared by reference with TrackResult.empty(). A result that is equal but is
    // a different instance is treated as real metadata.
    if (result != null && result != TrackResult.empty()) {
      String lineSeparator = System.getProperty("line.separator");

      // For live streams, append the stream title to the playlist item title
      trackInfoTitle = result.getStreamTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + result.getStreamTitle()
          : item.title;

      shoutcastStats = getString(result.online != 0
          ? R.string.metadata_status_online : R.string.metadata_status_offline)
          + lineSeparator + getString(R.string.metadata_current_listeners,
          Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))

          + lineSeparator + getString(R.string.metadata_peak_listeners,
          Integer.valueOf(result.peakListeners))

          + lineSeparator + getString(R.string.metadata_max_listeners,
          Integer.valueOf(result.maxListeners))

          + lineSeparator + getString(R.string.metadata_bitrate,
          Integer.valueOf(result.bitrate));
    }
    else {
      trackInfoTitle = item.title;
      shoutcastStats = "";
    }

    trackInfoShoutcast = shoutcastStats;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Hands the given playlist to the audio service, carrying over the service's current
   * track and playback state when both playlists hold the same tracks.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();

      if (currentPlaylist != null) {
        Playlist.reset();
        // When the service's playlist differs from this activity's, the current track is carried
        // over only if the new playlist holds the same tracks. Otherwise the method returns early
        // and the service keeps its own playlist untouched.
        if (!currentPlaylist.isEqualTo(playlist)) {
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = currentPlaylist.getCurrentIndex();
          // The service's own index is trusted only if it still points at the item the service is
          // playing. If it does not, the item is looked up in the new playlist, first as an item
          // and then by URI. Example: the service plays track 7, and track 7 now sits at index 3
          // of the new list, so index becomes 3.
          if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // A lookup that finds nothing leaves index at -1. That value fails isValidIndex, so the
          // new playlist keeps its own current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied whenever the service has a playlist, even when the current
        // track was not remapped.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Returns whether the cached file for the given cache path exists.
   */
  private boolean isCacheFilePresent(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getCachePath(path)).exists();
  }

  private void applyThemeColors(int primaryColor) {
    // -1 means no swatch is available. The colour then comes from the toolbar theme, and if that
    // cannot be resolved the previous primaryTextColor is kept.
    if (primaryColor == -1) {
      // Use the primary color of the toolbar theme
      int toolbarThemeRes
          = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (toolbarThemeRes != 0) {
        int toolbarStyleRes
            = ThemeUtils.getStyleResource(this, toolbarThemeRes);
        primaryColor = ThemeUtils.getPrimaryColor(toolbarStyleRes);
        primaryTextColor = primaryColor;
      }
    }
    else {
      primaryTextColor = primaryColor;
    }
    secondaryTextColor = primaryTextColor;

    // Ask the ThemeUtils for the secondary color associated with "toolbar_theme"
    int toolbarThemeRes
        = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

    if (toolbarThemeRes != 0) {
      int toolbarStyleRes
          = ThemeUtils.getStyleResource(this, toolbarThemeRes);

      secondaryTextColor = ThemeUtils.getSecondaryColor(toolbarStyleRes, primaryTextColor);
    }

    // Foreground color
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryTextColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(primaryTextColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(primaryTextColor);
    }
  }

  private void setTotalTimeText(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  private static String getEventName() {
    String typeName = "Audio";

    String eventNameStr = typeName.toLowerCase() + "_event";
    return eventNameStr;
  }

  /**
   * Implementation of a {@link BroadcastReceiver} that listens for messages that have
   * been broadcast from the {@link AudioService} using local broadcasts.
   * Registered in {@link #onStart()}.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Processes messages from the {@link AudioService}.
     *
     * @param context the context in which the receiver is running.
     * @param intent the intent being received.
     *
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts about another playlist are ignored so this screen does not show another
      // screen's playback.
      if (!isPlayingPlaylist()) {
        // Not for this instance; ignore
        return;
      }

      if ("com.zennerel.instrumentalmusic.broadcast.STATE_CHANGED".equals(action)) {
        // Audio service changed state
        String stateName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.STATE");
        intent.getIntExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);

        // valueOf throws an exception when the state extra is missing or unknown.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Stopped:
            // Service is stopped: clear the progress views
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();

            // A "no track" title is kept after a stop. Any other title is blanked.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              // Clear the Now Playing title when stopped if it's not "No Song"
              setTrackTitle("");
            }
            break;

          case Preparing:
            // Service is preparing the media player. Display the service's track title
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Playing:
            updatePlaybackUi();

            updatePlayPauseButtons(true);
            stopBlinking();

            break;

          case Paused:
            updatePlayPauseButtons(false);

            startBlinking();

            break;

          default:
            break;
        }
        // Refresh the list to show the new state
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        if ("com.zennerel.instrumentalmusic.broadcast.POSITION_CHANGED".equals(action)) {
          // Current playback position in media player changed
          if (seekBar != null) {
            int position = intent.getIntExtra("com.zennerel.instrumentalmusic.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.zennerel.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.NOW_PLAYING_TEXT");
          String trackTitle;

          // If the text is empty, show "no track"
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            trackTitle = getString(R.string.no_track);
          }
          else {
            trackTitle = nowPlayingText;

            if (audioService != null &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
                // Clear the Now Playing title when stopped if it's not "No Song"
                trackTitle = "";
              }
            }
          }
          setTrackTitle(trackTitle);
        }
        else if ("com.zennerel.instrumentalmusic.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do
        }
        else if ("com.zennerel.instrumentalmusic.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.ERROR_MESSAGE");

          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * {@link BroadcastReceiver} for handling broadcast messages from the
   * {@link Audio195573_PlaylistManager}.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Handles broadcasts from the playlist manager.
     *
     * @param context the context where the broadcast was received
     * @param intent the intent being received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // If the service has no playlist or is playing the old playlist, hand it the new one
        boolean isPlaying = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

        // Set the selected playlist from the loaded playlist
        Playlist loadedPlaylist = Audio195573_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // The loaded playlist takes the user's current repeat and shuffle modes over any it was
          // saved with.
          playlist = loadedPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();

          // Set the repeat and shuffle buttons
          updateModeIndicators();

          savePlaylist();

          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlaybackUi();
          if (audioService != null
              && isPlayingPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
      }
      else if ("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the current playlist
        requestPlaylistExpand();
      }
      else if ("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // If the service has no playlist or is playing the old playlist, hand it the new one
        boolean isPlaying = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

        // Set the selected playlist from the expanded playlist
        Playlist loadedPlaylist = Audio195573_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();

          // Set the repeat and shuffle buttons
          updateModeIndicators();

          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshSpinner();
      }
      else if ("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Do nothing
      }
      else if ("com.zennerel.instrumentalmusic.Audio195573.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Stop the spinner if expanding failed
        String statusStr = intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf throws an exception on an unknown status name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;

            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Handles broadcasts from the set ringtone service.
     *
     * @param context the context where the broadcast was received
     * @param intent the intent being received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.zennerel.instrumentalmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.zennerel.instrumentalmusic.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Defines callbacks for binding the audio service, passed to bindService()
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // We've bound to the AudioService; get the service instance from the binder
      ServiceBinder binder = (ServiceBinder) service;
      // The service is reached through a reference held by the binder. It may yield null, which
      // the checks below allow for.
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();

      // If the service is paused on this playlist, blink the time display
      if (audioService != null && isPlayingPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();

        // An empty service takes this playlist. A service holding the same tracks gives its own
        // instance to the activity, so both share one current index.
        if (currentPlaylist == null || currentPlaylist.size() == 0) {
          // The audio service has no playlist; give it this activity's playlist
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSameAs(currentPlaylist)) {
          // Current playlist is the same playlist; use the service's instance
          playlist = currentPlaylist;

          audioService.startIndex = 0;
          audioService.setAutoStart(false);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            ((AudioListAdapter) adapter).setPlaylist(currentPlaylist);
          }
        }

        if (autoPlayTrack >= 0) {
          // Start playing the selected track
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        }
        else if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }

      // Set the repeat and shuffle buttons
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * Defines callbacks for binding the audio cache service.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // Loading must happen before the merge, so that the screen-specific cache is merged on top
      // of the shared one.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio195573_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      actionTask = null;
    }
  };

  /**
   * Starts syncing the cache states with the playlist once the cache service and the playlist are
   * both there.
   */
  private void startCacheSync() {
    if (audioCacheService != null && playlist != null
        && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener dialogListener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, dialogListener)
        .setNegativeButton(android.R.string.cancel, dialogListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Returns whether the app is allowed to write system settings.
   *
   * Settings may always be changed before API level 23; on API 23+ permission is required.
   *
   * @return {@code true} if settings may be changed, {@code false} otherwise
   */
  private boolean canWriteSettings() {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * Returns whether this device has telephony.
   *
   * @return {@code true} if the device has telephony or no telephony manager, {@code false} otherwise
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    // A device with no TelephonyManager is treated as having telephony.
    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Starts the refresh progress indicator on the refresh menu item. If the menu item
   * doesn't exist yet, the indicator is started once it is created.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
    // progressRunning stays true only when there is no menu item yet. onCreateOptionsMenu reads
    // this flag and starts the spinner once the refresh item exists, so a refresh requested before
    // the menu was built is not lost.
    progressRunning = refreshMenuItem == null;
  }

  /**
   * Stops the refresh progress indicator on the refresh menu item.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressRunning = false;
  }

  /**
   * Inner class that extends {@link AsyncTask} to sync the cache with items in
   * the playlist.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio195573 activity;

    @Override
    protected Boolean doInBackground(Void... params) {
      final Audio195573 self = activity;
      boolean changed = false;

      // The fields of the outer activity are read from a worker thread, without synchronization.
      if (self.playlist != null && self.audioCacheService != null) {
        boolean autoCache = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isDownloadAllowed();

        if (self.audioService != null) {
          // The audio service is running
          boolean isPlayingRequestedPlaylist = self.playlist.isSameAs(self.audioService.getPlaylist());
          AudioItem currentItem = isPlayingRequestedPlaylist
              ? self.audioService.getCurrentItem()
              : AudioItem.empty();

          int size = self.playlist.size();

          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = self.playlist.getItem(i);

            if (item != null) {
              // Get the URI and compare it to the current item
              String path = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);

              if (self.audioCacheService.isTracked(path)) {
                CacheItem cacheItem = self.audioCacheService.getCacheItem(path);

                // The in-cache flag is kept only when auto-cache is on and the cached file still
                // exists on disk. A DOWNLOADED item is marked in cache under the same rule, and
                // reset to NONE otherwise.
                if (cacheItem.inCache) {
                  // In-cache item: clear the flag unless auto-cache is on and the file exists
                  if (autoCache && self.isCacheFilePresent(cacheItem.filePath)) {
                    // Nothing to change
                  } else {
                    self.audioCacheService.setInCache(path, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (autoCache && self.isCacheFilePresent(cacheItem.filePath)) {
                    // In cache. Mark it as such
                    self.audioCacheService.setInCache(path, true);
                  } else {
                    self.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState itemStatus = cacheItem.state;

                if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                  // Queued for download; start the download if the file is not a live stream
                  if (item.isDownloadable() && !item.source.isLive()) {
                    self.audioCacheService.download(item.uri);
                  }
                } else {
                  // PLAYING or STREAMING is cleared to STOPPED on every item except the service's
                  // current track of this playlist.
                  if ((itemStatus == CacheItem.CacheState.PLAYING
                      || itemStatus == CacheItem.CacheState.STREAMING)
                      && (!isPlayingRequestedPlaylist || !isCurrentItem))
                  {
                    // This item is marked as playing but isn't
                    self.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              if (isPlayingRequestedPlaylist && isCurrentItem) {
                // Set the state of the current item from the audio service
                if (self.audioService.isPlaying()) {
                  self.audioCacheService
                      .setStatus(path, self.audioService.isStreaming()
                          ? CacheItem.CacheState.STREAMING
                          : CacheItem.CacheState.PLAYING);
                }
                else if (self.audioService.isPaused()) {
                  self.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                } else {
                  // A stopped current item is skipped without marking the list changed.
                  continue;
                }
                changed = true;
              }
            }
          }
        }
        else {
          // Audio service not running
          int size = self.playlist.size();

          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = self.playlist.getItem(i);

            if (item != null) {
              String path = item.uri;

              if (self.audioCacheService.isTracked(path)) {
                CacheItem cacheItem = self.audioCacheService.getCacheItem(path);

                if (cacheItem.inCache) {
                  // In-cache item: clear the flag unless auto-cache is on and the file exists
                  if (autoCache && self.isCacheFilePresent(cacheItem.filePath)) {
                    // Nothing to change
                  } else {
                    self.audioCacheService.setInCache(path, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (autoCache && self.isCacheFilePresent(cacheItem.filePath)) {
                    // In cache. Mark it as such
                    self.audioCacheService.setInCache(path, true);
                  } else {
                    self.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (self.playlist != null) {
        AudioCacheService service = self.audioCacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Boolean changed) {
      // The list is redrawn only when the sync changed something and was not cancelled.
      if (!isCancelled() && changed) {
        final Audio195573 self = activity;

        if (self.recyclerView != null) {
          RecyclerView.Adapter adapter
              = self.recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /*
  ** Constants
  */

  /** Intent extra key: index of the track to play automatically */
  private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

  /** Intent extra key: Whether the activity is being launched from a notification */
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

  /** Request code for the write settings screen */
  private static final int REQUEST_WRITE_SETTINGS = 50;

}
