/*
 * Drives a track list screen: a RecyclerView of playlist rows above a control panel with play,
 * pause, previous, next, a seek bar, shuffle and repeat. Playback runs in AudioService and cache
 * states in AudioCacheService. Both are bound in onStart and unbound in onStop, and local
 * broadcast receivers registered in the same pair carry service state and playlist results back
 * into the views. The playlist is either built at once from resource arrays or loaded and expanded
 * by Audio195681_PlaylistManager, which hands it over through a static slot and a broadcast. Row
 * context menus set sounds, manage downloads, share and show track info.
 */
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

/** An activity class */
public class Audio195681 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  /** Dialog id of the track info dialog. */
  private static final int DIALOG_AUDIOITEM_INFO = 2;
  /** Dialog id of the track info progress dialog. */
  private static final int DIALOG_AUDIOITEM_FETCHING = 3;
  /** Request code of the system settings write permission screen. */
  private static final int SET_SYSTEM_SETTING_PERMISSION = 50;

  /* Static Members */
  /** The activity enabled flag. */
  private static boolean enabled = true;
  /** An instance of the NavigationHelper class for checking the AndroidManifest.xml file for parent/child relationships */
  private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

  /* Local Public Members */
  /** The toolbar color if this activity will be displaying the toolbar. */
  private int toolbarColor;
  /** The accent color used for the share text fallback. */
  int accentColor = -1;

  /* Local Protected Members */
  /** A reference to the audio service broadcast receiver. */
  private AudioServiceReceiver audioServiceReceiver;
  /** A reference to the set ringtone broadcast receiver. */
  private SetRingtoneReceiver ringtoneReceiver;
  /** A reference to the playlist manager broadcast receiver. */
  private PlaylistManagerReceiver playlistReceiver;
  /** A reference to the local broadcast manager for clearing broadcast receivers. */
  private LocalBroadcastManager broadcastManager;
  /** The pending permission request code. */
  private int pendingRequestCode = -1;
  /** The track index to set while permissions are pending. */
  private int pendingTrackIndex = -1;
  /** An enum containing the player type to use for audio playback. */
  private PlayerType playerType = PlayerType.STREAM;

  /* Local Private Members */
  /** A reference to an AudioService instance. */
  private AudioService audioService;
  /** An Audio cache service class member */
  private AudioCacheService cacheService;
  /** The service connection for the main audio service. */
  private ServiceConnection serviceConnection;
  /** The service connection for the audio cache service */
  private ServiceConnection cacheServiceConnection;
  /** The serviceBound flag */
  private boolean serviceBound = false;
  /** The serviceBindRequested flag */
  private boolean serviceBindRequested = false;
  /** The cacheBound flag */
  private boolean cacheBound;
  /** A reference to the audio cache state sync task */
  private AudioCacheSyncTask cacheSyncTask;
  /** The ringtoneAllowed flag */
  private boolean ringtoneAllowed = false;
  /** The notificationSoundAllowed flag */
  private boolean notificationSoundAllowed = false;
  /** The alarmSoundAllowed flag */
  private boolean alarmSoundAllowed = false;
  /** The shareAllowed flag */
  private boolean shareAllowed = false;
  /** The shareMenuEnabled flag */
  private boolean shareMenuEnabled = false;
  /** The blinkVisible flag */
  private boolean blinkVisible = false;
  /** The active control color */
  private int activeColor = 0xDFFFFFFF;
  /** The inactive control color */
  private int inactiveColor = 0xDFFFFFFF;
  /** Indicates that the activity is not going to be recreated. */
  private boolean retainingInstance;
  /** The statusText string value */
  private String statusText;
  /** The playButton image button value */
  private ImageButton playButton;
  /** The pauseButton image button value */
  private ImageButton pauseButton;
  /** The seekBar value */
  private SeekBar seekBar;
  /** The currentTimeView text view value */
  private TextView currentTimeView;
  /** The totalTimeView text view value */
  private TextView totalTimeView;
  /** The titleView text view value */
  private TextView titleView;
  /** The track info dialog view */
  private View trackInfoView;
  /** The showingTrackInfo flag */
  boolean showingTrackInfo;
  /** The trackInfoTitle string value */
  String trackInfoTitle;
  /** The trackInfoAlbum string value */
  String trackInfoAlbum;
  /** The trackInfoArtist string value */
  String trackInfoArtist;
  /** The trackInfoYear string value */
  String trackInfoYear;
  /** The trackInfoShoutcast string value */
  String trackInfoShoutcast;
  /** The trackInfoDescription string value */
  String trackInfoDescription;
  /** The track info scroll position */
  int trackInfoScrollY;
  /** The pendingTrack audio item value */
  AudioItem pendingTrack;
  /** The infoTask task value */
  TrackInfoTask infoTask;
  /** The lastBadHtml string value */
  volatile String lastBadHtml;
  /** The playlist value */
  private Playlist playlist;
  /** The autoPlayPending flag */
  private boolean autoPlayPending;
  /** The startProgressWhenActionReady flag */
  private boolean startProgressWhenActionReady;
  /** The playlistExpandable flag */
  private boolean playlistExpandable;
  /** The refreshMenuItem menu value */
  private MenuItem refreshMenuItem;
  /** The needRefreshAction flag */
  private boolean needRefreshAction;
  /** The autoPlayTrack autoplay track integer (-1==no track) */
  private int autoPlayTrack = -1;
  /** The recyclerView value */
  protected RecyclerView recyclerView;
  /** The layoutManager value */
  protected LinearLayoutManager layoutManager;
  /** The connectionHolder cache holder value */
  private CacheHolder connectionHolder;
  /** The rotation integer value */
  private int rotation = -1;
  /** The toast used for short messages. */
  private Toast toast = null;
  /** The application handler. */
  private final Handler handler = new Handler();
  /** The blink timer. */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    // Each time the blink timer runs this, the current time label swaps between visible and
    // invisible, so the time flashes while paused; stopBlink puts it back to visible after
    // stopping the timer.
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /** The playback update runnable routine. */
  private Runnable progressUpdater = new Runnable() {
    // Copies the service position to the seek bar and time label, then re-posts itself one second
    // later only while the service reports playing, so the loop ends by itself after a pause or
    // stop. A position of -1 shows 0:00. Nothing happens before the service is bound, and nothing
    // after onStop clears seekBar, which also ends the loop.
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int progress = audioService.getPosition();
        if (progress != -1) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.format(progress));
        } else {
          seekBar.setProgress(progress);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /* Protected Methods */
  /** Gets the activity title to use in analytics.
   *  @return The  activity title to use in analytics */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio195681_activity_title);
  }

  /** Gets the activity type to use in analytics.
   *  @return The  activity type to use in analytics */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /** Returns true if the activity implements custom window color handling.
   *  @return True if  the activity implements custom window color handling */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Reads the parent class names from a string array resource on each call; nothing is cached.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /** Returns true if this is a detail activity.
   *  @return True if this is a detail activity. */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /** Gets the parent checker flag. Set if the activity's parent is reachable via the
   *  AndroidManifest parent/child relationship.
   *  @return True if the activity's parent is reachable via the AndroidManifest parent/child relationship */
  @Override
  protected boolean isParentReachable() {
    // Delegates to the static helper shared by every instance of this activity, passing the string
    // material as it stands.
    return parentChecker.isParentReachable(this, "material");
  }

  /** Returns true if the activity supports the Toolbar.
   *  @return True if the activity supports the Toolbar. */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /** A method that sets the color theme. */
  private void applyColorTheme(int themeColor) {
    // A theme colour of -1 means none was supplied (onCreate passes -1, onToolbarSwatchReady
    // passes the swatch colour), so the primary colour of the toolbar theme is used instead; if
    // that theme attribute does not resolve to a style, activeColor keeps its previous value.
    if (themeColor == -1) {
      // There was no primary color, so use the toolbar theme.
      int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (theme != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyleResource(this, theme));
      }
    }
    else {
      activeColor = themeColor;
    }

    // Set the inactive color the same.
    inactiveColor = activeColor;
    // inactiveColor starts equal to activeColor and is replaced by the toolbar theme's secondary
    // colour when the theme resolves, with activeColor passed along as the second argument.
    int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (theme != 0) {
      // Get the inactive color.
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyleResource(this, theme), activeColor);
    }

    // The transport buttons, the title and both time labels take the active colour; the shuffle
    // and repeat indicators take the inactive one until updateShuffleIcon and updateRepeatIcon
    // tint them for the current mode.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    TextView time = (TextView)findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(activeColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    time = (TextView)findViewById(R.id.time_total);
    if (time != null) {
      time.setTextColor(activeColor);
    }
  }

  /** A method that sets the shuffle icon. */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    // The indicator's tint shows the mode: SHUFFLE keeps the current drawable and uses
    // activeColor, while SEQUENTIAL and any other mode reset the drawable to the plain shuffle
    // icon with inactiveColor. Nothing happens when the indicator is not in the layout.
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      int color = inactiveColor;
      switch (mode) {
        case SEQUENTIAL: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        }
        case SHUFFLE: {
          color = activeColor;
          break;
        }
        default: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /** A method that sets the shuffle mode for the given playlist.
   *  @param mode The given shuffle mode
   *  @param msg The msg string
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
    // Set the shuffle mode and shuffle the tracks if required.
    if (playlist != null) {
      // The activity's own list takes the new mode first and is reshuffled for SHUFFLE; switching
      // to SEQUENTIAL only changes the mode field here.
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Check if the audio service's playlist needs updating.
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service's list gets the mode too, but is reshuffled only when there is no local list
      // or hasSameTracks reports a difference, so a list holding the same tracks as the one just
      // shuffled is not shuffled a second time.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(mode);

    // Save the shuffle mode setting.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored by enum name under PLAYLIST_MODE; getSavedShuffleMode turns it back with valueOf,
        // so renaming a ShuffleMode constant would make older saved values throw there.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    // Display an optional toast message.
    if (msg != null && msg.length() > 0) {
      // Menu selections pass null and show no toast; the indicator button clicks pass a message.
      showToast(msg);
    }
  }

  /** A method that sets the repeat icon. */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    // OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
    // activeColor and ALL_TRACKS the plain icon in activeColor; the setColorFilter after the
    // switch applies the tint for those three modes.
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      int color = inactiveColor;
      switch (mode) {
        case OFF: {
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        }
        case ONE_TRACK: {
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        }
        case ALL_TRACKS: {
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        }
        default: {
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /** A method that sets the repeat mode in the given playlist
   *  @param mode The given repeat mode
   *  @param msg The msg string
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    // Set the repeat mode on the running audio service.
    if (audioService != null) {
      // The mode goes to the bound service and to the local list separately, because the two can
      // be different Playlist objects.
      audioService.setRepeatMode(mode);
    }
    // If there is a playlist, set the repeat mode on it.
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    // Update the icon.
    updateRepeatIcon(mode);
    // Save the repeat mode setting.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Saved under REPEAT_MODE by enum name; getSavedRepeatMode reads it back, and onClick
        // cycles from that saved value rather than from the playlist field.
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    // Display an optional toast message.
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /** Convenience method for showing permission dialogs.
   *  @param message Dialog message.
   *  @param posListener DialogInterface.OnClickListener for positive button (may be null).
   *  @param cancelListener DialogInterface.onCancelListener for cancel and negative button (may be null). */
  private void showPermissionDialog(final String message,
                                    final DialogInterface.OnClickListener posListener,
                                    final DialogInterface.OnCancelListener cancelListener) {
    // posListener is attached to both the OK and the Cancel button, so a listener passed here must
    // switch on the button id it receives; cancelListener covers dismissal by back press or touch
    // outside. Both callers clear their pending request fields in these listeners.
    new AlertDialog.Builder(this).
        setMessage(message).setPositiveButton(android.R.string.ok, posListener).
        setNegativeButton(android.R.string.cancel, posListener).setOnCancelListener(cancelListener).
        create().show();
  }

  /** Update play and pause buttons visibility.
   *  @param playing True if playing. */
  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only when the caller reports playing and the service is playing this
    // activity's playlist; otherwise play shows. When both buttons exist exactly one is visible,
    // so while the service plays some other playlist this screen shows play. The buttons are
    // looked up on first use and kept.
    boolean isRunning = (playing && isPlayingCurrent());

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isRunning) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isRunning) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /** A method that sets the track title. */
  private void setTrackTitle(String title) {
    // statusText is stored even when the view is missing, because onSaveInstanceState saves it and
    // refreshPlaybackUi and the broadcast handlers compare it with the no_track text before
    // overwriting the title.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /** A method that sets the total time. */
  private void setTotalTime(String title) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(title);
    }
  }

  /** A method that sets the current time. */
  private void setCurrentTime(String title) {
    // Like setTrackTitle, the view is looked up on first use and cached; stopBlink and the blink
    // runnable act on this cached view, so they do nothing until this has run once.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(title);
    }
  }

  /* Public Methods */
  /** Default constructor. Initializes the class. */
  public Audio195681() {
    // Both connections are created once per instance, so the objects passed to bindService in
    // onStart and playTrack are the same ones onStop passes to unbindService.
    serviceConnection =
        new ServiceConnection() {
          @Override
          public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; its value is read once here
            // and kept in audioService, which onDestroy clears.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Set the now playing info.
            refreshPlaybackUi();

            // Blink the current time while paused.
            if (audioService != null && isPlayingCurrent()) {
              // On reconnecting to a paused track of this playlist, the current time starts
              // blinking just as it does after a Paused broadcast.
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                  blinkTimer.start();
                }
              }
            }

            // Reconciling needs the local playlist; while it is still being loaded or expanded
            // this block is skipped and PlaylistManagerReceiver does the matching work when the
            // list arrives.
            if (playlist != null && audioService != null) {
              Playlist servicePlaylist = audioService.getPlaylist();
              // An empty service receives this list, with start index 0 and auto start off.
              if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // The service playlist is empty, so set the audio service's playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
              } else {
                // When the service already holds the same playlist, the activity adopts the
                // service's instance, so both sides share one object and index or state changes
                // made by either are seen by the other; the adapter is pointed at it too.
                if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.setPlaylist(playlist);
                  }
                }
              }

              // An AutoPlayTrack index from the launching intent wins over autoPlayPending and is
              // consumed once; both are reset so a later reconnect does not replay it.
              if (autoPlayTrack >= 0) {
                // Play the track now.
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
              } else if (autoPlayPending) {
                // Play the first track.
                playTrack(0);
                autoPlayPending = false;
              }
            }

            // Set the shuffle and repeat icon values.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
          }

          @Override
          public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps the old reference until a new
            // connection replaces it or onDestroy clears it, and onStop still unbinds when
            // serviceBindRequested is set.
            serviceBound = false;
          }
        };
    cacheServiceConnection =
        new ServiceConnection() {
          @Override
          public final void onServiceConnected(ComponentName className, IBinder service) {
            // Selects audio_cache.dat as the current cache file, merges this activity's own cache
            // file into it, then tries to start the sync, which also waits for the playlist.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio195681_cache.dat");
            startCacheSync();
          }

          @Override
          public final void onServiceDisconnected(ComponentName arg0) {
            // connectionHolder is dropped together with the bound flag.
            cacheBound = false;
            connectionHolder = null;
          }
        };
  }

  /** Starts syncing the cache states with the playlist once the cache service and the playlist are both there. */
  private void startCacheSync() {
    // Runs only when both the cache service and the playlist exist and no sync task is pending or
    // running. It is called from the cache connection and from updatePlaylistView, so whichever of
    // the two arrives second starts the sync. A finished task is replaced because an AsyncTask can
    // execute only once.
    if (cacheService != null && playlist != null
        && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
      cacheSyncTask = new AudioCacheSyncTask();
      // The task reads this activity's fields from its background thread through this reference,
      // so it must be set before execute.
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  /** A method that returns the event name. */
  private static String getEventName() {
    // Builds the lower-case event name from the activity type, giving audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  /** Checks if the cached file at the given cache path exists. */
  private static boolean isCachedFileAvailable(Audio195681 activity, String path) {
    // Static and given the activity explicitly because the sync task calls it from its background
    // thread. A missing cache service or a null or empty path gives false; otherwise the path is
    // mapped through getCachePath and checked on disk.
    return activity.cacheService != null && path != null && path.length() > 0 &&
        new File(activity.cacheService.getCachePath(path)).exists();
  }

  /** A method that generates the "now playing" string. */
  private String nowPlayingText(AudioItem audioItem) {
    // Builds the share text for one item. With a title, any album, artist and year follow in
    // parentheses joined by commas, so title Song with album A and artist B gives Song (A, B); a
    // shareable item then has a space and its uri appended. Without a title only the uri is used,
    // and a null item leaves the description empty. The description always goes through the
    // listening_to format.
    String trackDescription = "";
    if (audioItem != null) {
      String trackTitle = audioItem.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        // Titles are present. Append the album, artist and year if available.
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          trackDescription += trackTitle + " (";
          if (hasAlbum) {
            trackDescription += album;
            if (hasArtist) {
              trackDescription += ", " + artist;
            }
            if (hasYear) {
              trackDescription += ", " + year;
            }
          } else if (hasArtist) {
            trackDescription += artist;
            if (hasYear) {
              trackDescription += ", " + year;
            }
          } else if (hasYear) {
            trackDescription += year;
          }
          trackDescription += ")";
        } else {
          trackDescription += trackTitle;
        }
        // Append the track URL if it can be shared.
        if (audioItem.hasShareableUri()) {
          if (trackDescription.length() > 0) {
            trackDescription += " ";
          }
          trackDescription += audioItem.uri;
        }
      } else {
        String uri = audioItem.uri;
        boolean hasUri = (uri != null && uri.length() > 0);
        if (hasUri) {
          trackDescription = audioItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, trackDescription);
  }

  /** A method that checks the storage permission and starts the sound setting. */
  private void startSetSound(final int requestCode, final int trackIndex) {
    // Records the request before any permission check, because the rationale dialog, the
    // permission callback and onActivityResult finish the work later from these fields. Request
    // code 1 means ringtone, 2 notification sound and 3 alarm sound; the same number is passed as
    // the permission request code so onRequestPermissionsResult can map it back.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // We do not have storage write permission but we should show a rationale
        // for requesting the permission.
        String permissionRationale = getString(R.string.file_save_permission_request);

        // One listener serves both dialog buttons: OK asks for storage permission with the pending
        // code, and any other button clears the pending request.
        final DialogInterface.OnClickListener posListener =
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case Dialog.BUTTON_NEGATIVE: {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                  case Dialog.BUTTON_POSITIVE: {
                    // Prompt the user for storage write permission.
                    ActivityCompat.requestPermissions(Audio195681.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    break;
                  }
                  default: {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                }
              }
            };
        final DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            };
        // The method returns here; the work resumes in onRequestPermissionsResult only if the user
        // presses OK and then grants the permission.
        showPermissionDialog(permissionRationale, posListener, cancelListener);
        return;
      }

      // No explanation is needed and we can prompt the user for permission.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }

    // We have write access to storage so save the file.
    switch (requestCode) {
      // Permission is already held, so the sound is set now; the pending fields are reset below,
      // also for an unknown code, which does nothing.
      case 1: {
        performSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2: {
        performSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3: {
        performSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      default: {
        break;
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /** A method that performs the actual sound setting. */
  private void performSetSound(int trackIndex, int type) {
    // If external storage is not mounted we bail early.
    String state = Environment.getExternalStorageState();
    // Each failed check ends with a long toast instead of starting the service; the first one
    // needs external storage in the MEDIA_MOUNTED state.
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
      if (item != null) {
        // && binds tighter than ||, so this reads: the item is a live stream, or the device
        // reports no phone and a ringtone was asked for. Live streams get the live-stream message
        // for any sound type; the ringtone case gets the no-phone message.
        if (item.source.isLive() || !isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
          String msg;
          if (item.source.isLive()) {
            msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
          } else {
            msg = getString(R.string.unable_to_set_ringtone_on_wifi);
          }
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else {
          // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type;
          // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts while the
          // activity is started.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types used in this activity to their display names; any other
   * value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    String typeName;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        typeName = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        typeName = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        typeName = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return typeName;
  }

  /** Update the RecyclerView with the current playlist. */
  private void updatePlaylistView() {
    // Does nothing without a recycler view. The adapter is created on the first call with this
    // activity as click and context menu listener; later calls only swap its playlist, which may
    // be null.
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio195681));
    } else {
      AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the first completely visible position or 0.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    // Scrolls back to the listIndex that savePlaybackState wrote to the activity's own preferences
    // file, which is separate from the getPrefs file holding the shuffle and repeat modes; 0 when
    // nothing was saved.
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // The playlist may have just appeared, so this is one of the two places that can start the
    // cache sync.
    startCacheSync();

    // Autoplay a track if necessary.
    if (playlist != null && audioService != null) {
      // A requested track plays only if audioService.isActive() is true or the service is paused
      // on another playlist, so a pause on this same playlist is left alone. Either way
      // autoPlayTrack is consumed.
      if (autoPlayTrack >= 0) {
        // Play the track now.
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isActive() || (audioService.isPaused() && !isCurrent)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        // Play the first track.
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isActive() || (audioService.isPaused() && !isCurrent)) {
          playTrack(0);
        }
      } else {
        // With nothing pending the method ends here and autoPlayPending is left untouched; after
        // either play branch it is cleared below.
        return;
      }
      autoPlayPending = false;
    }
  }

  /** A method that plays the selected item. */
  private void playTrack(int trackIndex) {
    // trackIndex is an adapter position, used both as the playlist's current index and to fetch
    // the item from the adapter. Nothing is sent when the adapter has no item there or before the
    // service is bound.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
    AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
    if (audioItem != null) {
      if (audioService != null) {
        // The service is given this playlist before the play intent, so the TRACK_INDEX extra
        // refers to this list.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached title view makes refreshPlaybackUi find it null and replace the
        // title with the service's now playing text.
        titleView = null;
        // If the connection was lost, the play intent itself is used to bind again and
        // serviceBindRequested marks the pending bind for onStart and onStop; otherwise the
        // controls are refreshed at once.
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /** A method that expands the playlist. */
  private void expandPlaylist() {
    // Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
    // list built with the saved modes and this class name as id goes into the manager's static
    // slot before the EXPAND intent is sent; the result returns as PLAYLIST_EXPANDED to
    // PlaylistManagerReceiver, which stops the refresh animation started at the end here.
    Intent expanderIntent = new Intent("com.zennerel.instrumentalmusic.Audio195681.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio195681_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio195681/playlist_668535_617121_195681";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.id = getClass().getName();
    Audio195681_PlaylistManager.setCurrentPlaylist(expander.build());

    // Expander parameters
    expanderIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio195681_track_files);
    expanderIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio195681_track_titles);
    expanderIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio195681_track_descriptions);
    expanderIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio195681_track_types);
    // Save parameters
    expanderIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195681_playlist.json");
    // The manager is also asked to save the expanded list, under the same JSON file name that
    // loadPlaylist and savePlaylistToFile use.
    expanderIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expanderIntent);

    startRefreshAnimation();
  }

  /** Loads the saved playlist if it is not older than the given age. */
  private void loadPlaylist(long maxAgeMillis) {
    // Asks the manager to load the saved JSON playlist unless it is older than maxAgeMillis; the
    // answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
    // PlaylistManagerReceiver expand instead. Callers pass 86400000 ms, which is 24 hours, or 0
    // from onCreate.
    Intent loaderIntent = new Intent("com.zennerel.instrumentalmusic.Audio195681.PlaylistManager.action.LOAD", null, this, Audio195681_PlaylistManager.class);
    loaderIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195681_playlist.json");
    loaderIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loaderIntent);
  }

  /** Gets the saved shuffle mode. */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    // Get the shuffle modes.
    Playlist.ShuffleMode playlistShuffleMode = null;
    // The preference is read with SEQUENTIAL as default, and valueOf either returns a constant or
    // throws for an unknown stored name, so the fallbacks below run only when getPrefs returns
    // null.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeString = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      playlistShuffleMode = Playlist.ShuffleMode.valueOf(modeString);
    }
    if (playlistShuffleMode == null) {
      if (playlist != null) {
        playlistShuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistShuffleMode = audioService.getShuffleMode();
      } else {
        playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return playlistShuffleMode;
  }

  /** Gets the saved repeat mode. */
  private Playlist.RepeatMode getSavedRepeatMode() {
    // Get the repeat modes.
    Playlist.RepeatMode playlistRepeatMode = null;
    // Same pattern as getSavedShuffleMode with OFF as default; the later fallbacks apply only when
    // getPrefs returns null.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeString = prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      playlistRepeatMode = Playlist.RepeatMode.valueOf(modeString);
    }
    if (playlistRepeatMode == null) {
      if (playlist != null) {
        playlistRepeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        playlistRepeatMode = audioService.getRepeatMode();
      } else {
        playlistRepeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return playlistRepeatMode;
  }

  /** Gets the preferences for this activity.
   *  @return preferences reference or null.
   */
  private SharedPreferences getPrefs() {
    // A fixed named preferences file, distinct from the per-activity getPreferences file that
    // holds the list position.
    return getSharedPreferences("com.zennerel.instrumentalmusic.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /** Saves the list position and playback state. */
  private void savePlaybackState() {
    // Nothing is saved before onCreate has created the layout manager.
    if (layoutManager != null) {
      // Get the current or first completely visible position.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION comes back when no row is fully visible, for example with an empty list, and
      // is stored as 0 so updatePlaylistView scrolls to the top.
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            // Player state and current track are stored only when a playlist exists; the list
            // index is saved either way.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /** Checks if playback is in progress this activity. */
  private boolean isPlayingCurrent() {
    // Check for the current playlist (which is kept in sync with the service playlist)
    // since that will match for resumed playback.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /** Check if the system has the System Write setting permission.
   *  API 23 and up require permission to modify system settings.
   *  @return True if the permission is granted. */
  private boolean canWriteSettings() {
    // Below API 23 there is no such grant to check, so the result is true; from API 23 on,
    // Settings.System.canWrite decides.
    boolean hasPermission = true;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      if (!Settings.System.canWrite(this)) {
        hasPermission = false;
      }
    }
    return hasPermission;
  }

  /** A method that checks if the device has a phone radio.
   *  @return True if the device has a phone type. False if the device has no phone (wifi only for example). */
  private boolean isGsmPhone() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // True for any phone type other than PHONE_TYPE_NONE, and also when no TelephonyManager is
    // returned; callers use false to leave out or refuse the ringtone option.
    return (telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /** Starts the refresh animation. Defers if the action item view is not ready. */
  private void startRefreshAnimation() {
    // If the refresh menu item already exists its action view is expanded now; otherwise
    // startProgressWhenActionReady records the request and onCreateOptionsMenu starts the
    // animation once it has found the item.
    boolean startProgressNow = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressNow = false;
    }
    startProgressWhenActionReady = startProgressNow;
  }

  /**
   * Collapses the refresh item's action view and drops any deferred start, so a menu created later
   * does not start the animation again.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenActionReady = false;
  }

  /** Updates the seek bar, the times, the track title and the play/pause buttons. */
  private void refreshPlaybackUi() {
    // Update the seek bar and current playback time.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    // seekBar was just looked up again, since onStop clears it. Without a bound service playing
    // this playlist every control returns to its idle state and the rows are redrawn.
    if (seekBar != null) {
      if (audioService == null || !isPlayingCurrent()) {
        // Reset the seek bar and current playback time.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();

        // Reset the items.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        // With a track, the maximum becomes the duration in milliseconds, the same unit as the
        // positions; positions of -1 show as 0:00.
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when no title view is cached or the last text is null or
          // the no_track placeholder, so a title or error message already set by a broadcast is
          // kept.
          if (titleView == null ||
              statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          String time;
          int currentTimeMillis = audioService.getPosition();
          if (currentTimeMillis != -1) {
            seekBar.setProgress(currentTimeMillis);
            time = TimeFormatter.format(currentTimeMillis);
          }
          else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int totalTimeMillis = audioService.getDuration();
          if (totalTimeMillis != -1) {
            time = TimeFormatter.format(totalTimeMillis);
          }
          else {
            time = "0:00";
          }
          setTotalTime(time);
          // Starts the one-second progress loop; progressUpdater stops re-posting once the service
          // no longer plays.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Seek when the user moves the seek bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }

          // Only user drags seek, and only while this playlist is playing; the time label follows
          // the thumb either way. setProgress calls from progressUpdater and the broadcasts arrive
          // with fromUser false and are ignored.
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
            // Only seek if the event was user generated and
            // the audio service is not null.
            if (fromUser && audioService != null) {
              if (isPlayingCurrent()) {
                audioService.seekTo(progress);
              }
              String time = TimeFormatter.format(progress);
              setCurrentTime(time);
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /** A method that show toast messages. */
  private void showToast(String message) {
    // A single Toast is reused, so a quick run of shuffle or repeat changes replaces the shown
    // text instead of queueing several toasts.
    if (message != null && message.length() > 0) {
      // Set the toast message and duration.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        // Show the new toast message.
        toast.show();
      }
    }
  }

  /** Saves the playlist to a file. */
  private void savePlaylistToFile() {
    // The manager takes the list through its static setCurrentPlaylist slot, which is filled
    // before the SAVE intent starts; the JSON file name matches loadPlaylist.
    Intent saveIntent = new Intent("com.zennerel.instrumentalmusic.Audio195681.PlaylistManager.action.SAVE", null, this, Audio195681_PlaylistManager.class);
    saveIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195681_playlist.json");
    // Hand the playlist to the manager for saving.
    Audio195681_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Acts only once the current time view has been found, and leaves the label visible because the
   * timer may have stopped while it was hidden.
   */
  private void stopBlink() {
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /** Keeps the audio service's playlist in step with a newly loaded playlist. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Both callers assign the field before calling, so playlist and newPlaylist are the same
    // object here. Nothing happens without a bound service or a new list.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        // When the service's list differs from the new one but isSameAs treats them as the same
        // playlist, the track the service is on is located in the new list; a service playing a
        // different playlist is left alone by the return below.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            // The service is playing another playlist.
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service's own current index is trusted only if its item matches getCurrentItem;
          // otherwise the item is searched with indexOf, then by uri. Example: index 4 no longer
          // matches, indexOf gives -1 and indexOfUri finds the uri at 6, so the new list's current
          // index becomes 6.
          if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            // Try to find the current item.
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                // Check for a track uri match.
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          // An index of -1 or one outside the new list is not applied.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // Set the state of the new playlist to match the service.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // The new list replaces the service's in every case except the early return above, including
      // when the service had no playlist yet.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /* AndromoActivity Override Methods */

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Return from the system write-settings screen opened by requestWriteSettingsPermission. With
    // the grant, the pending sound request restarts through startSetSound, which still checks
    // storage permission; without it the request is dropped.
    if (requestCode == SET_SYSTEM_SETTING_PERMISSION) {
      if (canWriteSettings()) {
        // There was a pending save do it now.
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          startSetSound(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /** A method that triggers on click events. */
  @Override
  public void onClick(View v) {
    // Clicks from the control panel buttons wired in onCreate; ids that match no branch are
    // ignored.
    if (v != null) {
      // Handle the playback control buttons.
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService == null) {
          return;
        }
        // Play hands the service this playlist and starts at the playlist's current index, or 0
        // when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = 0;
        if (playlist != null) {
          trackIndex = playlist.getCurrentIndex();
        }
        intent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
      else if (id == R.id.pause) {
        if (audioService == null) {
          return;
        }
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (id == R.id.stop) {
        if (audioService == null) {
          return;
        }
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (id == R.id.prev) {
        // Previous and next go to the service when it plays this playlist; otherwise only the
        // local cursor moves and the rows are redrawn, without starting playback.
        if (isPlayingCurrent()) {
          Intent intent =
              new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingCurrent()) {
          Intent intent =
              new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles from the saved mode, the same value the indicator icon is drawn from, so the two
        // stay in step.
        if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
        // toast.
        switch (repeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Rows add their entries with the row position as item id and the action as group id, so rowId
    // is the playlist index; an id of -1 belongs to other menus and goes to the base class.
    int rowId = item.getItemId();
    if (rowId == -1) {
      return super.onContextItemSelected(item);
    }
    boolean trackEvent = false;
    switch (item.getGroupId()) {
      // Groups 1 to 3 set the ringtone, notification or alarm sound and act only when the matching
      // allowed flag is set. The system write-settings grant is obtained first; startSetSound then
      // checks storage permission.
      case 1: {
        // Prompt the user for ringtone save permission on SDK 23+.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            startSetSound(1, rowId);
          } else {
            requestWriteSettingsPermission(1, rowId);
          }
        }
        break;
      }
      case 2: {
        // Prompt the user for notification sound save permission on SDK 23+.
        if (notificationSoundAllowed) {
          if (canWriteSettings()) {
            startSetSound(2, rowId);
          } else {
            requestWriteSettingsPermission(2, rowId);
          }
        }
        break;
      }
      case 3: {
        // Prompt the user for alarm sound save permission on SDK 23+.
        if (alarmSoundAllowed) {
          if (canWriteSettings()) {
            startSetSound(3, rowId);
          } else {
            requestWriteSettingsPermission(3, rowId);
          }
        }
        break;
      }

      // Play through the cache: the cache service downloads the item and then fires a
      // PendingIntent that starts the PLAY action of AudioService for this row. Only downloadable
      // items that are not live streams qualify.
      case 11: { // Play Item
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(rowId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
            // Each PendingIntent takes a fresh code from RequestCodes.next(), because the system
            // treats PendingIntents with the same code and matching intents as one, so rows queued
            // one after another would otherwise replace each other's intents.
            int requestCode = RequestCodes.next();

            Playlist playlistToUse = playlist;
            String title = audioItem.title;

            Intent playIntent = new Intent("com.zennerel.instrumentalmusic.audio.action.PLAY", null, this, AudioService.class);

            playIntent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", rowId);
            playIntent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);

            if (playlistToUse != null) {
              // Add the playlist id.
              playIntent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYLIST_ID", playlistToUse.id);
            }

            // Add intents for playlist save and load.
            playIntent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYLIST_MANAGER_PREFIX", Audio195681_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.zennerel.instrumentalmusic.extra.TITLE", title);
            }

            // The play intent also carries a PendingIntent that loads the saved JSON playlist
            // through the manager, next to the manager's action prefix added above.
            Intent loadIntent = Audio195681_PlaylistManager.newLoadIntent(this, "Audio195681_playlist.json");
            playIntent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

            PendingIntent playPIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
            // With these flags getService does not normally return null; the check still guards
            // against it.
            if (playPIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              break;
            }

            // With the cache service bound the download is queued directly; otherwise a DOWNLOAD
            // intent starts AudioCacheService with the same uri, autoplay flag and PendingIntent.
            if (cacheService != null) {
              cacheService.enqueueDownload(audioItem.uri, false, true, playPIntent);
            } else {
              Intent intent = new Intent("com.zennerel.instrumentalmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY", true);
              intent.putExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY_INTENT", playPIntent);
              startService(intent);
            }
            trackEvent = true;
          }
        }
        break;
      }
      case 12: { // Add to Cache
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(rowId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {

            // Adding to the cache downloads without autoplay, directly when bound and through a
            // DOWNLOAD intent otherwise.
            if (cacheService != null) {
              cacheService.download(audioItem.uri);
            } else {
              Intent intent = new Intent("com.zennerel.instrumentalmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY", false);
              startService(intent);
            }

          }
        }
        break;
      }
      case 13: { // Cancel Download
        // Cancelling needs the bound cache service; there is no intent fallback here.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(rowId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      // Groups 14 and 15 both play the row, like a tap on it.
      case 14:
      case 15: {
        playTrack(rowId);
        trackEvent = true;
        break;
      }
      case 16: { // Pause and Set Starting Position to 0.
        // Pause (16) and stop (17) act only when the row is the current track of the playlist the
        // service holds; start index 0 and auto start off are set before the action is sent.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);

          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }

      case 17: { // Stop and Set Starting Position to 0.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);

          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }

      case 18: { // Reset the playback position of the track.
        if (audioService != null && playlist != null) {
          boolean updateView = false;
          // For the current track the service also seeks to 0; for any other row only the stored
          // cache progress is reset, which needs the bound cache service. The rows are redrawn
          // only when something was reset.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId)) {
            // The track is the current track so reset playback.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              String trackUri = playlist.getTrackUri(rowId);
              cacheService.updateProgress(trackUri, 0);
            }
            updateView = true;
          } else if (cacheService != null) {
            String trackUri = playlist.getTrackUri(rowId);
            cacheService.updateProgress(trackUri, 0);
            updateView = true;
          }
          if (updateView) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      case 19: { // Delete From Cache
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(rowId);

          if (audioItem != null) {

            // Deleting goes to the bound cache service, or to AudioCacheService through a DELETE
            // intent.
            if (cacheService != null) {
              cacheService.deleteFile(audioItem.uri);
            } else {
              Intent intent = new Intent("com.zennerel.instrumentalmusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }

          }
        }
        break;
      }

      case 4: {
        // Sharing does nothing unless shareAllowed is set; it sends plain text built by
        // nowPlayingText, with a fallback naming the source resolved from accentColor.
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(rowId);
            if (audioItem != null) {
              String status2 = nowPlayingText(audioItem);
              if (status2.length() == 0) {
                status2 = getString(R.string.listening_to, AccentColors.getSourceName(this, accentColor));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, status2);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }

      case 6: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(rowId);
          if (audioItem != null) {
            audioItem.source.isLive();
            // The item is kept in pendingTrack and the progress dialog is shown; onPrepareDialog
            // for that dialog starts the lookup.
            pendingTrack = audioItem;
            showDialog(DIALOG_AUDIOITEM_FETCHING);
          }
        }
        break;
      }

      default: {
        return super.onContextItemSelected(item);
      }
    }

    if (trackEvent) {
      getEventName();
      getActivityTitleForAnalytics();
    }

    // Every handled group reports the item as consumed, also when its checks made it do nothing.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio195681_activity_title);

    // Inflate the music control panel.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    // The control panel layout is inflated into the stub; setInflatedId with NO_ID lets the
    // inflated root keep its own id, which onToolbarSwatchReady looks up. If nothing is inflated,
    // the stub is hidden.
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View inflated = controlsStub.inflate();
      if (inflated == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Initialize the playback buttons.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    // Listen for shuffle/repeat clicks.
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Set options for performance
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The recycler is used without a null check here and in playTrack, the receivers and
    // refreshPlaybackUi, so the layout must contain it.
    recyclerView.setHasFixedSize(true);

    // uses the Android Linear Layout Manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the accent colour as not yet resolved; the share fallback text reads it.
    if (accentColor == -1) {
      accentColor = AccentColors.resolve(this);
    }

    // This local shadows the field: it is also true when a track info lookup was pending, and then
    // loadPlaylist below asks for a saved playlist of age 0 instead of up to 24 hours.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      // Keys must match those written in onSaveInstanceState, including LastBad7Html.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      showingTrackInfo = (showingTrackInfo || pendingTrack != null);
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
      // The refresh animation flags are restored so onCreateOptionsMenu can replay a pending
      // animation.
      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Get the intent and check for track selection.
    Intent intent = getIntent();
    // AutoPlayTrack is read only on a fresh start, so recreating the activity, for example on
    // rotation, does not play the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // If the manager is already loading or expanding this playlist, no second request is sent and
    // the list is expected through PlaylistManagerReceiver.
    if (!Audio195681_PlaylistManager.isLoadingOrExpanding(this)) {

      // Expandable track lists go through the manager and get a refresh menu item; other lists are
      // built now from the four resource arrays and shown at once.
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio195681_track_types, R.array.Audio195681_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // Load the saved playlist.
        long maxAgeMillis = (showingTrackInfo ? 0 : 86400000L);
        loadPlaylist(maxAgeMillis);
      } else {
        // Create the playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio195681/playlist_668535_617121_195681";
        Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Audio195681_track_files,
            R.array.Audio195681_track_titles, R.array.Audio195681_track_descriptions, R.array.Audio195681_track_types);
        resources.loadMode = Playlist.LoadMode.AUTOMATIC;
        resources.shuffleMode = getSavedShuffleMode();
        resources.repeatMode = getSavedRepeatMode();
        resources.id = getClass().getName();
        // The built list carries the saved shuffle and repeat modes and this class name as id.
        playlist = resources.build();

        // Update the recycler view.
        updatePlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        // Chained assignment: both flags get the isExpandable result. On recreation they keep the
        // values restored from the bundle.
        needRefreshAction = playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio195681_track_types, R.array.Audio195681_track_files);
      }
      // Only an expansion in progress shows the refresh animation; a load in progress does not.
      if (Audio195681_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Let the volume keys control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.load(this, layout);

    // The display rotation is recorded once at creation.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Initialize the color theme for views on this activity.
    applyColorTheme(-1);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Keys here mirror the reads in onCreate. pendingTrack is written only while a lookup is
    // pending, and onCreate reads a missing key as null.
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The dialog's scroll position is taken from the live ScrollView only while the dialog is
    // shown; otherwise the key is not written and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set here during a configuration change and cleared again in onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to service.
    if (!serviceBound && !serviceBindRequested) {
      // Binds only when no bind is done or pending; serviceBindRequested also covers a bind
      // started by playTrack. The bind intent carries the START action with player type 0.
      serviceBindRequested = true;
      Intent intent = new Intent("com.zennerel.instrumentalmusic.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // Bind to the cache service, which keeps the cache states of the tracks.
    bindService(new Intent("com.zennerel.instrumentalmusic.AudioCache.action.START", null, this,
        AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    // Register broadcast receivers for service status/track changed.
    if (audioServiceReceiver == null) {
      // The cache service bound just above on every start is unbound unconditionally in onStop.
      // Each receiver is created and registered only when null, and onStop unregisters it and sets
      // it back to null, so each start registers one of each.
      IntentFilter filter = new IntentFilter("com.zennerel.instrumentalmusic.broadcast.STATE_CHANGED");
      filter.addAction("com.zennerel.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zennerel.instrumentalmusic.broadcast.POSITION_CHANGED");
      filter.addAction("com.zennerel.instrumentalmusic.broadcast.TRACK_CHANGED");
      filter.addAction("com.zennerel.instrumentalmusic.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    // Register broadcast receivers for set ringtone messages.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zennerel.instrumentalmusic.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zennerel.instrumentalmusic.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    // Register the playlist load and expand receiver.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zennerel.instrumentalmusic.Audio195681.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zennerel.instrumentalmusic.Audio195681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zennerel.instrumentalmusic.Audio195681.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zennerel.instrumentalmusic.Audio195681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zennerel.instrumentalmusic.Audio195681.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // With no service connected yet this shows the idle controls; onServiceConnected refreshes
    // them again.
    refreshPlaybackUi();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Save the playback state.
    savePlaybackState();
    // retainingInstance, set by onRetainCustomNonConfigurationInstance, is cleared on every pause,
    // after the list position and playback state have been saved.
    retainingInstance = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    stopBlink();

    // Expandable playlists are saved to JSON on stop, unless the manager is already saving or
    // expanding.
    if (playlistExpandable) {
      // Don't save while the manager is saving.
      if (!Audio195681_PlaylistManager.isSavingOrExpanding(this)) {
        // Save the playlist (Runs a background service.).
        savePlaylistToFile();
      }
    }

    // Cancel the audio cache sync async task.
    if (cacheSyncTask != null) {
      // Cancelling with interruption ends the sync loop at its next isCancelled check, and
      // clearing the field lets startCacheSync begin afresh.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbind the cache service.
    unbindService(cacheServiceConnection);
    // Unbind the playback service.
    if (serviceBound || serviceBindRequested) {
      // Unbinds when a bind is done or still pending, then clears both flags so the next onStart
      // binds again.
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    // Unregister broadcast receiver for service status/track changed.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    // Unregister broadcast receivers for set ringtone messages.
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    // Unregister the playlist load and expand receiver.
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The cached views are dropped so they are looked up again on the next start.
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {

    // Cancel any running track info task.
    if (infoTask != null) {
      // A running info task is cancelled before the activity goes away, and the service reference
      // is cleared as well.
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingTrack = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With shareMenuEnabled the share item is forced into the toolbar with the share icon;
    // otherwise it is removed.
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is kept only when the refresh action is wanted, and a start deferred by
    // startRefreshAnimation is carried out now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      boolean startProgressNow = startProgressWhenActionReady;
      if (startProgressNow) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean status = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        // This entry always shows the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          // Call the stop action.
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case R.id.shuffle_mode_on: {
        // Menu choices set the mode without a toast and still pass the item on to the base class.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        status = super.onOptionsItemSelected(item);
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        status = super.onOptionsItemSelected(item);
        break;
      }
      case R.id.repeat_mode_single: {
        // Repeat choices need a playlist; without one the item goes to the base class and the
        // saved mode stays as it is.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          status = super.onOptionsItemSelected(item);
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          status = super.onOptionsItemSelected(item);
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          status = super.onOptionsItemSelected(item);
        }
        break;
      }

      // Refresh saves the list position, then expands the playlist again from the resource arrays.
      case R.id.refresh: {

        // Save the current playlist and playback state.
        savePlaybackState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        break;
      }

      case R.id.share: {
        String status2;
        String trackInfoString = "";
        // With the service holding a track, the text comes from its now playing text unless that
        // is empty or the no_track placeholder, with the uri of a shareable current item appended;
        // otherwise the playlist's current item goes through nowPlayingText.
        if (audioService != null && audioService.hasTrack()) {
          // The track info comes from the audio service.
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
            trackInfoString = getString(R.string.listening_to, trackName);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            // Append the track URL.
            if (trackInfoString.length() > 0) {
              trackInfoString += " ";
            }
            trackInfoString += currentItem.uri;
          }
        }
        else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            trackInfoString = nowPlayingText(playlist.getCurrentItem());
          }
        }
        status2 = trackInfoString;
        // Empty text falls back to the listening_to message with the source name.
        if (status2.length() == 0) {
          status2 = getString(R.string.listening_to, AccentColors.getSourceName(this, accentColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, status2);
        startActivity(shareIntent);
        break;
      }

      default: {
        // Handle action bar parent/child navigation and more.
        boolean handled = super.onOptionsItemSelected(item);
        status = handled;
        break;
      }
    }

    return status;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // The checked entries come from the saved modes, so the menu agrees with the indicator icons.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        MenuItem selectedMenu = shuffleMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (selectedMenu != null) {
          selectedMenu.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        int selectedId = R.id.repeat_mode_off;
        switch (getSavedRepeatMode()) {
          case ONE_TRACK: {
            selectedId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            selectedId = R.id.repeat_mode_all;
            break;
          }
          default: {
            break;
          }
        }
        MenuItem selectedMenu = repeatMenu.findItem(selectedId);
        if (selectedMenu != null) {
          selectedMenu.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists act on the manager's last status: EXPANDED expands again, SAVED
    // reloads the JSON if it is at most 24 hours old, and any other status does nothing.
    if (playlistExpandable) {
      AdHelper.resume();

      PlaylistStatus pls = Audio195681_PlaylistManager.readStatus(this);
      // Expand or load the playlist depending on the manager state.
      if (pls == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (pls == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onToolbarSwatchReady(int rgb, int color) {
    // An rgb of -1 means no swatch colour, so the control panel keeps its background. The color
    // argument then goes to applyColorTheme, where -1 selects the toolbar theme colour.
    if (rgb != -1) {
      toolbarColor = rgb;

      LinearLayout contentAd = (LinearLayout)findViewById(R.id.music_controls);
      if (contentAd != null) {
        contentAd.setBackgroundColor(toolbarColor);
      }
    }

    applyColorTheme(color);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.load(this, layout);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // requestCode is the 1, 2 or 3 that startSetSound passed, selecting the sound type; the track
    // comes from pendingTrackIndex. A denial does nothing but reset the pending fields, which
    // happens for every code, including those handed to the base class.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // We have write access to external storage.
          performSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // We have write access to external storage.
          performSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // We have write access to external storage.
          performSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs: each id is created once by showDialog, then refilled in onPrepareDialog
    // every time it is shown.
    final Dialog dialog;
    switch (id) {
      case DIALOG_AUDIOITEM_INFO: {
        // The info view is kept in trackInfoView because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog =
            new AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both end the showing state, which is what onSaveInstanceState
                    // stores for a recreation.
                    showingTrackInfo = false;
                  }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                }).
                create();
        break;
      }
      case DIALOG_AUDIOITEM_FETCHING: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog drops the lookup only when a task is running;
        // removeDialog discards the dialog so the next showDialog builds a fresh one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Dismiss the progress dialog and cancel the task.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_AUDIOITEM_FETCHING);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_AUDIOITEM_INFO) {
      // Fills the info dialog from the trackInfo fields; an empty title shows the
      // track_has_no_title text.
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          tv.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0
              ? getString(R.string.track_has_no_title) : trackInfoTitle);
        }
        // Each optional section (artist, album, year, stream status, description) shows its
        // heading, divider and text only when the value is non-empty, and is hidden with GONE
        // otherwise.
        final View head_artist = trackInfoView.findViewById(R.id.artist_heading);
        final View line_artist = trackInfoView.findViewById(R.id.artist_line);
        final TextView text_artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (head_artist != null) {
            head_artist.setVisibility(View.VISIBLE);
          }
          if (line_artist != null) {
            line_artist.setVisibility(View.VISIBLE);
          }
          if (text_artist != null) {
            text_artist.setText(trackInfoArtist);
            text_artist.setVisibility(View.VISIBLE);
          }
        } else {
          if (head_artist != null) {
            head_artist.setVisibility(View.GONE);
          }
          if (line_artist != null) {
            line_artist.setVisibility(View.GONE);
          }
          if (text_artist != null) {
            text_artist.setVisibility(View.GONE);
          }
        }

        final View head_album = trackInfoView.findViewById(R.id.album_heading);
        final View line_album = trackInfoView.findViewById(R.id.album_line);
        final TextView text_album = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (head_album != null) {
            head_album.setVisibility(View.VISIBLE);
          }
          if (line_album != null) {
            line_album.setVisibility(View.VISIBLE);
          }
          if (text_album != null) {
            text_album.setText(trackInfoAlbum);
            text_album.setVisibility(View.VISIBLE);
          }
        } else {
          if (head_album != null) {
            head_album.setVisibility(View.GONE);
          }
          if (line_album != null) {
            line_album.setVisibility(View.GONE);
          }
          if (text_album != null) {
            text_album.setVisibility(View.GONE);
          }
        }

        final View head_year = trackInfoView.findViewById(R.id.year_heading);
        final View line_year = trackInfoView.findViewById(R.id.year_line);
        final TextView text_year = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (head_year != null) {
            head_year.setVisibility(View.VISIBLE);
          }
          if (line_year != null) {
            line_year.setVisibility(View.VISIBLE);
          }
          if (text_year != null) {
            text_year.setText(trackInfoYear);
            text_year.setVisibility(View.VISIBLE);
          }
        } else {
          if (head_year != null) {
            head_year.setVisibility(View.GONE);
          }
          if (line_year != null) {
            line_year.setVisibility(View.GONE);
          }
          if (text_year != null) {
            text_year.setVisibility(View.GONE);
          }
        }

        final View head_shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View line_shoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView text_shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (head_shoutcast != null) {
            head_shoutcast.setVisibility(View.VISIBLE);
          }
          if (line_shoutcast != null) {
            line_shoutcast.setVisibility(View.VISIBLE);
          }
          if (text_shoutcast != null) {
            text_shoutcast.setText(trackInfoShoutcast);
            text_shoutcast.setVisibility(View.VISIBLE);
          }
        } else {
          if (head_shoutcast != null) {
            head_shoutcast.setVisibility(View.GONE);
          }
          if (line_shoutcast != null) {
            line_shoutcast.setVisibility(View.GONE);
          }
          if (text_shoutcast != null) {
            text_shoutcast.setVisibility(View.GONE);
          }
        }

        final View head_description = trackInfoView.findViewById(R.id.description_heading);
        final View line_description = trackInfoView.findViewById(R.id.description_line);
        final TextView text_description = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (head_description != null) {
            head_description.setVisibility(View.VISIBLE);
          }
          if (line_description != null) {
            line_description.setVisibility(View.VISIBLE);
          }
          if (text_description != null) {
            text_description.setText(trackInfoDescription);
            text_description.setVisibility(View.VISIBLE);

            // The scroll position is restored from a posted runnable, so it runs after the text
            // just set has been laid out.
            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
              sv.post(new Runnable() {
                @Override
                public final void run() {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (head_description != null) {
            head_description.setVisibility(View.GONE);
          }
          if (line_description != null) {
            line_description.setVisibility(View.GONE);
          }
          if (text_description != null) {
            text_description.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_AUDIOITEM_FETCHING) {
      // Starts the lookup for pendingTrack. Live streams query the stream's remote status unless
      // their uri equals lastBadHtml, in which case the item's info is shown without stream data.
      final AudioItem audioItem = pendingTrack;
      if (audioItem != null) {
        final boolean podcasts = audioItem.source.isLive();
        if (podcasts) {
          boolean isNew = isNewStatusHtml(audioItem.uri);
          if (isNew) {
            pendingTrack = audioItem;
            RemoteInfoTask.ResultCallback listener = new Audio195681_TrackResultCallback(this, audioItem);
            RemoteInfoTask task = new RemoteInfoTask(listener);
            // infoTask is kept so cancelling the progress dialog or onDestroy can stop it.
            infoTask = task;
            task.execute(new String[]{audioItem.uri});
          } else {
            // Show the item info without stream metadata.
            showTrackInfo(audioItem, TrackResult.empty());
          }
        } else {
          pendingTrack = audioItem;
          InfoCallback listener = new Audio195681_TrackInfoCallback(this, audioItem);

          // Assets are opened through the AssetManager with the playlist folder prepended when
          // set: folder music and uri a.mp3 open music/a.mp3.
          if (audioItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            infoTask = task;
            try {
              String filename = audioItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                filename = folder + '/' + filename;
              }
              AssetFileDescriptor afd = getAssets().openFd(filename);
              task.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              e.printStackTrace();
              // On failure the item's own title and description are shown from a posted runnable
              // rather than inside onPrepareDialog.
              infoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new Audio195681_TrackInfoFallbackRunnable(this, audioItem));
              }
            }
          } else {
            // Any other item is read from its uri by FileInfoTask.
            FileInfoTask task = new FileInfoTask(listener);
            infoTask = task;
            task.execute(new String[]{audioItem.uri});
          }
        }
      } else {
        if (handler != null) {
          // Without a pending item an error runnable is posted instead of starting a task.
          handler.post(new Audio195681_TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  /* AudioListAdapter listener implementations */

  @Override
  public void onTrackClick(int position) {
    // A track was clicked, play it now.
    if (position < 0) {
      return;
    }
    int trackIndex = position;
    // A tap plays the row at once; negative positions were ignored above.
    playTrack(trackIndex);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Entries are added only for a valid row. Each uses the row position as item id and a group id
    // naming the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
    // onContextItemSelected decodes.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires a phone, the same check performSetSound makes.
      if (ringtoneAllowed && isGsmPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * A url counts as new unless it is null or equal to lastBadHtml.
   */
  private boolean isNewStatusHtml(String url) {
    return (url != null && !url.equals(lastBadHtml));
  }

  /** Asks the user to allow changing system settings before setting a sound. */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    // Stores the request the way startSetSound does, then explains why system settings access is
    // needed; OK opens the system write-settings page for this package, and the answer arrives in
    // onActivityResult under SET_SYSTEM_SETTING_PERMISSION.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // Show an explanation dialog for requesting the permission.
    String permissionRationale = getString(R.string.write_settings_permission_request);

    final DialogInterface.OnClickListener posListener =
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_NEGATIVE: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
              case Dialog.BUTTON_POSITIVE: {
                // Prompt the user for system write settings permission.
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                permissionIntent.setData(Uri.parse("package:com.zennerel.instrumentalmusic"));
                startActivityForResult(permissionIntent, SET_SYSTEM_SETTING_PERMISSION);
                break;
              }
              default: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        };
    final DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
    showPermissionDialog(permissionRationale, posListener, cancelListener);
  }

  /**
   * Takes a lookup result, clears the task state at once and posts the dialog work to the handler
   * created with the activity, so the dialogs are switched on the main thread.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackResult result) {
    infoTask = null;
    pendingTrack = null;
    if (handler != null) {
      final Runnable r =
          new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_AUDIOITEM_FETCHING);

              String title = "";
              String shoutcast = "";
              // A null result, or one that is TrackResult.empty() by reference, shows just the
              // item's title. Otherwise a non-empty stream title follows the item title after two
              // line breaks, and the status block lists online state, current and unique
              // listeners, peak, maximum and bitrate, one per line.
              if (result != null && result != TrackResult.empty()) {
                String n = System.getProperty("line.separator");
                title = (result.getStreamTitle().length() > 0 ? audioItem.title + n + n + result.getStreamTitle() : audioItem.title);

                // A nonzero online value is shown as online.
                if (result.online != 0) {
                  shoutcast += getString(R.string.metadata_status_online);
                } else {
                  shoutcast += getString(R.string.metadata_status_offline);
                }
                shoutcast += n;
                shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                shoutcast += n;
                shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                shoutcast += n;
                shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                shoutcast += n;
                shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
              } else {
                title = audioItem.title;
              }

              // Reset the values.
              trackInfoTitle = title;
              trackInfoShoutcast = shoutcast;
              // Album, artist and year are cleared, so those sections are hidden; the description
              // comes from the item.
              trackInfoAlbum = "";
              trackInfoArtist = "";
              trackInfoYear = "";
              trackInfoDescription = audioItem.description;
              // Reset the scroll position.
              trackInfoScrollY = 0;

              // Show the dialog.
              showingTrackInfo = true;
              // showDialog builds the dialog on first use, and onPrepareDialog fills it from the
              // fields set above.
              showDialog(DIALOG_AUDIOITEM_INFO);

              isNewStatusHtml(audioItem.uri);
            }
          };
      handler.post(r);
    }
  }

  /** Clears the lookup state before the track info dialog is shown. */
  void resetTrackInfo() {
    // Clears the running task, the pending item and the saved scroll position, leaving the info
    // text fields as they are.
    infoTask = null;
    pendingTrack = null;
    trackInfoScrollY = 0;
  }

  /** The views of the track info dialog are filled from the fields in onPrepareDialog, which showDialog runs. */
  void updateTrackInfoViews() {
  }

  /** The track info dialog is built in onCreateDialog, so there is nothing to prepare beforehand. */
  void prepareTrackInfoDialog() {
  }

  /** Brings the cache states of the playlist tracks up to date. */
  final class AudioCacheSyncTask extends AsyncTask {
    /**
     * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
     * services through it on a background thread.
     */
    Audio195681 activity;

    @Override
    protected final Object doInBackground(Object[] paramArrayOfParams) {
      // Walks every playlist row and brings each tracked cache entry in line with the files on
      // disk and the cache settings, stopping early when cancelled. The result tells onPostExecute
      // whether any state changed.
      boolean needsUpdate = false;
      String fileName;
      CacheItem cacheItem;
      CacheItem.CacheState state;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean useCache = CacheSettings.isCacheEnabled();
        boolean allowCacheDownloads = CacheSettings.isDownloadAllowed();
        // With the audio service bound, playing states are reconciled as well; without it only the
        // cached flags are checked.
        if (activity.audioService != null) {
          // Check for the current playlist (which is kept in sync with the service playlist)
          // since that will match for resumed playback.
          boolean isCurrent;
          AudioItem currentItem;
          isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // currentItem is used only together with isCurrent, so a row counts as playing only when
          // the service holds this playlist.
          currentItem = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
          int itemCount = activity.playlist.size();
          for (int index = 0; index < itemCount && !isCancelled(); ++index) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              fileName = item.uri;
              boolean itemIsCurrent = item.isSameAs(currentItem);
              // Check if the track is cached.
              if (activity.cacheService.isTracked(fileName)) {
                cacheItem = activity.cacheService.getCacheItem(fileName);
                // A cached row whose file is gone, or whose cache use is off, loses its cached
                // flag; for example inCache true with the file deleted leads to setInCache false.
                if (cacheItem.inCache) {
                  boolean cachedAndAllowed = (useCache && isCachedFileAvailable(activity, cacheItem.filePath));
                  // Update if not cached or allowed.
                  if (!cachedAndAllowed) {
                    // Clear the downloaded state.
                    activity.cacheService.setInCache(fileName, false);
                    needsUpdate = true;
                  }
                } else {
                  // A DOWNLOADED row not marked cached is marked cached if its file is usable, and
                  // reset to NONE otherwise.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean cachedAndAllowed = (useCache && isCachedFileAvailable(activity, cacheItem.filePath));
                    if (cachedAndAllowed) {
                      activity.cacheService.setInCache(fileName, true);
                    } else {
                      activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                    }
                    needsUpdate = true;
                  }
                }
                // Start queued downloads if allowed.
                state = cacheItem.state;
                // Queued rows start downloading when downloads are allowed; a row marked PLAYING
                // or STREAMING that is not the service's current item is set to STOPPED.
                if (allowCacheDownloads && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLive()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) {
                  if (!isCurrent || !itemIsCurrent) {
                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                    needsUpdate = true;
                  }
                }
              }
              // The current row takes its state from the service: STREAMING or PLAYING while
              // playing, PAUSED when paused.
              if (isCurrent && itemIsCurrent) {
                // This item is playing so update the service cache state.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                  }
                  needsUpdate = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                  needsUpdate = true;
                }
              }
            }
          }
        } else {
          int itemCount = activity.playlist.size();
          for (int index = 0; index < itemCount && !isCancelled(); ++index) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              fileName = item.uri;
              // Check if the track is cached.
              if (!activity.cacheService.isTracked(fileName)) {
                // Untracked rows, and rows whose cached flag already matches the file, are skipped
                // with continue, so needsUpdate is set only after a real change.
                continue;
              }
              cacheItem = activity.cacheService.getCacheItem(fileName);
              if (cacheItem.inCache) {
                boolean cachedAndAllowed = (useCache && isCachedFileAvailable(activity, cacheItem.filePath));
                if (cachedAndAllowed) {
                  continue;
                }
                // Clear the downloaded state.
                activity.cacheService.setInCache(fileName, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                boolean cachedAndAllowed = (useCache && isCachedFileAvailable(activity, cacheItem.filePath));
                if (cachedAndAllowed) {
                  activity.cacheService.setInCache(fileName, true);
                } else {
                  activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                }
              }
              needsUpdate = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      return needsUpdate;
    }

    @Override
    protected final void onPostExecute(Object object) {
      // The boxed Boolean from doInBackground; the rows are redrawn on the main thread only when
      // something changed and the task was not cancelled.
      Boolean needsUpdateResult = (Boolean)object;
      if (!isCancelled() && needsUpdateResult.booleanValue()) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /** A broadcast receiver for playlist manager messages. */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /** Called when a broadcast message is received.
     *  @param context The execution context.
     *  @param intent The broadcast intent. */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action;
      action = intent.getAction();

      // For a loaded list, playing is worked out before the field is replaced: it is true when the
      // service is bound and has no playlist or one isSameAs the old list, so with no bound
      // service it is false.
      if ("com.zennerel.instrumentalmusic.Audio195681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean playing =
            !(audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeat = getSavedRepeatMode();
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();

        // The manager hands the list over through its static slot; the saved modes are applied
        // before it is synced with the service and shown.
        Playlist newPlaylist = Audio195681_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          syncServicePlaylist(playlist);

          updatePlaylistView();
          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());

          // Save the playlist to update the shuffle order and active states.
          savePlaylistToFile();

          // If the service was on the old list, or had none, it is moved to the new one.
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          refreshPlaybackUi();

          // Blink the current time while paused.
          if (audioService != null && isPlayingCurrent()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.zennerel.instrumentalmusic.Audio195681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved list, so the playlist is expanded from the resource arrays instead.
        expandPlaylist();
      } else if ("com.zennerel.instrumentalmusic.Audio195681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // An expanded list goes through the same steps as a load, without saving here since the
        // expand request asked the manager to save; the refresh animation stops even when no list
        // came back.
        boolean playing =
            !(audioService == null ||
                audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeat = getSavedRepeatMode();
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();
        Playlist newPlaylist = Audio195681_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          syncServicePlaylist(playlist);

          updatePlaylistView();
          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.zennerel.instrumentalmusic.Audio195681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Playlist was saved.
      } else if ("com.zennerel.instrumentalmusic.Audio195681.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Errors carry a PlaylistStatus name, and valueOf throws for an unknown one. Only an
        // expansion error changes the UI, by stopping the refresh animation.
        String statusString = intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }

            case ERROR_LOADING:
            case ERROR_SAVING: {
              // Loading and saving errors are not shown to the user.
              break;
            }

            default: {
              break;
            }
          }
        }
      }
    }
  }

  /** A broadcast receiver for set ringtone messages. */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    /** Called when a broadcast message is received.
     *  @param context The execution context.
     *  @param intent The broadcast intent. */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.zennerel.instrumentalmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.zennerel.instrumentalmusic.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /* AudioCacheServiceReceiver class that receives events broadcast by the audio cache service */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
    }
  }

  /* AudioServiceReceiver class that handles receives and processes events broadcast by the audio service */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /* Default constructor. */
    public AudioServiceReceiver() {
    }

    /** A method that handles the broadcast receiver broadcasts. */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // All of these are service playing state changes that are only relevant if the
      // current playlist is the playlist playing via the service.
      if (!isPlayingCurrent()) {
        return;
      }

      if ("com.zennerel.instrumentalmusic.broadcast.STATE_CHANGED".equals(action)) {
        String newStateName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.STATE");
        intent.getIntExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
        // The STATE extra holds a PlaybackState name; valueOf throws for a missing or unknown
        // name.
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);

        switch (newState) {
          // Preparing shows the pause button and resets progress to 0:00 while the new track
          // loads.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          // Stopped resets progress and shows play; a real title is blanked, but the no_track
          // placeholder is left.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          // Playing runs the full refresh, which also restarts the one-second progress loop.
          case Playing: {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          }
          // Paused shows play and starts the blinking time.
          case Paused: {
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          }
          default: {
            break;
          }
        }

        // Update the item view states.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Every state change redraws the rows so they pick up the new state.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.zennerel.instrumentalmusic.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Position extras are milliseconds, the same unit as the seek bar maximum set from
          // getDuration.
          int progressMillis = intent.getIntExtra("com.zennerel.instrumentalmusic.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progressMillis);
          String time = TimeFormatter.format(progressMillis);
          setCurrentTime(time);
        }
      } else if ("com.zennerel.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder; new text arriving while the service is
        // stopped and a title is shown clears the title instead.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }
        setTrackTitle(title);
      } else if ("com.zennerel.instrumentalmusic.broadcast.TRACK_CHANGED".equals(action)) {
        // Handled in the playback state handler.
      } else if ("com.zennerel.instrumentalmusic.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // The service's error message replaces the title when one is given.
          setTrackTitle(errorMessage);
        }
      }
    }
  }


}
