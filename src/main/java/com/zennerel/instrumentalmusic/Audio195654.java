/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService. The playlist is either built directly from resource arrays or obtained from
 * Audio195654_PlaylistManager, which is sent LOAD, EXPAND and SAVE intents and answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new `playlist` and hands to the service.
 * onStart binds AudioService and AudioCacheService and registers three local receivers; onStop
 * saves, cancels background work, unbinds and unregisters them, so each visible period repeats
 * that pairing. Player controls send action intents to the service, while state, position and
 * title broadcasts and a one-second progress runnable keep the controls current. Track info
 * dialogs, ringtone setting behind a write-settings and storage permission chain, and a
 * CacheSyncTask that aligns each track's cache state with the files on disk and the player
 * complete the screen.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Activity that shows a playlist of audio tracks and controls their playback.
 */
public class Audio195654 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  /**
   * Managed dialog ids for showDialog and onCreateDialog: GET_INFO is an indeterminate progress
   * dialog shown while a task fetches info, and showTrackInfo then removes it and shows TRACK_INFO
   * with the result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_INFO = 3;

  private static boolean enabled = true;
  /**
   * Static helper shared by all instances of this activity; isParentReachable passes it this
   * activity and the "material" key.
   */
  private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

  /**
   * Background color from the toolbar swatch, kept only when onToolbarSwatchReady receives a value
   * other than -1, and painted onto the music controls bar.
   */
  private int toolbarSwatchColor;
  /**
   * Last text passed to setTrackTitle; saved under "StatusText", restored in onCreate, and
   * compared with the no_track string to decide whether a new title may replace it.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive an
   * unbind; nearly every use checks it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one sync runs at a time: startCacheSync starts a new task only when this is null or
   * FINISHED, and onStop cancels and clears it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled on each onPrepareDialog; its
   * scroll view supplies the position saved in onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog, saved only while the dialog is shown, reset to 0 by
   * showTrackInfo and applied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are filled by fillTrackInfo and saved and restored one by one so a
   * recreated activity can redraw the same dialog content.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; saved as a Parcelable, and a non-null restored value makes
   * onCreate load the cached playlist with age 0.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a track uri in isNewBadHtml and saved under "LastBad7Html"; volatile so a write
   * on one thread is seen by reads on another.
   */
  volatile String lastBad7Html;
  /**
   * True when the playlist must come from the playlist manager instead of the resource arrays; it
   * decides whether onStop saves and whether onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshAdapter call starts track 0; each of those
   * paths clears it once it has acted.
   */
  private boolean refreshPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
   * between a configuration-change retain and the next pause.
   */
  private boolean lastRotation;
  protected RecyclerView playlistRecycler;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item, held only while needRefreshAction keeps it in the menu, so the
   * refresh animation can expand and collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that a refresh animation was requested before the menu item existed;
   * onCreateOptionsMenu starts the animation when it is set, and it is saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; true whenever the playlist is expandable, and
   * saved under "NeedRefreshAction".
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheHolder pendingLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved; onCreate resolves it once, and the share paths pass it to
   * AccentColors.getSourceName for the fallback text.
   */
  int audioSourceId = -1;
  /**
   * While a ringtone request waits for a permission, these hold the menu type (1, 2 or 3) and the
   * track index; -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType streamingMode = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, so a rapid series of mode changes replaces the shown text
   * instead of queueing separate toasts.
   */
  private Toast toast = null;
  private int accentColor = -536870913;
  private int iconTint = -536870913;
  /**
   * Together these keep binding single: onStart binds only when neither is set, and onStop unbinds
   * only when one of them is set, then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each flag gates one context menu entry and the matching branch in onContextItemSelected; all
   * start false here.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = false;
  private boolean shareMenuEnabled = false;
  /**
   * Toggled by the blink timer on every tick to alternate the visibility of the current time.
   */
  private boolean timeVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread and may touch views and dialogs.
   */
  private final Handler uiHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launch intent, -1 when none; consumed and reset to -1 by
   * onServiceConnected or refreshAdapter, whichever runs with both playlist and service present.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection for AudioService: on connect it decides which side's playlist wins, applies any
   * pending autoplay, and redraws the controls and mode icons.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The service is reached through the binder's serviceReference; its get() result is checked
      // for null before the service is used below.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      refreshPlayerUi();
      // A service already paused on this playlist restarts the blinking time so the paused state
      // shows as soon as the screen comes back.
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startTitleBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service has a non-empty playlist, it is adopted only when isSameAs matches;
        // otherwise the service keeps its own and the activity keeps its list. An empty or missing
        // service playlist is replaced by the activity's.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            // The service already plays this playlist; adopt its instance.
            playlist = servicePlaylist;
            // The startIndex reset and setAutoStart(false) pair also precedes playback in
            // playTrack, so handing over the playlist here does not itself issue a play intent.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        // A launch-requested track takes priority over a pending refresh; both flags are cleared
        // afterwards so a later reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        } else if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
      // Mode icons are redrawn after connecting because the saved-mode lookups can fall back to
      // the service's modes when preferences are unavailable.
      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService still holds the last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connection for AudioCacheService, bound in every onStart and unbound in every onStop.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      // The shared cache file is selected before this activity's own cache file is merged into it,
      // and the sync starts only after both steps.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio195654_cache.dat");
      // Cache sync needs both the cache service and a playlist, so it is attempted here and in
      // refreshAdapter, and whichever runs second actually starts it.
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The pending loader is dropped with the connection.
      pendingLoader = null;
    }
  };

  // Blinks the current time while playback is paused.
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    // Runs on each blink tick: timeVisible starts false, so the first tick hides the time and
    // flips the flag to true, and the second shows it again.
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });

  // Updates the seek bar and current time once a second while playing.
  private Runnable progressUpdater = new Runnable() {
    // Reposts itself every 1000 ms only while the service reports playing, so a pause ends the
    // loop; once onStop clears seekBar, a queued run does nothing and stops reposting.
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none, and the time then reads "0:00" instead of
          // a formatted value.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Inflates the controls, wires the buttons, restores saved state, then either asks the playlist
   * manager for the playlist or builds it from resources, and finally loads ads and applies theme
   * colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio195654_activity_title);

    // The controls are inflated into the stub; View.NO_ID leaves the inflated root with the id
    // from its own layout, and the stub is hidden if inflation returns nothing.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached in fields because updatePlayPauseButtons toggles their visibility
    // later; the other buttons are only given this activity as click listener.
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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Set when a track info fetch was under way at save time, which makes the cached playlist load
    // use an age of 0.
    boolean dataReloadNeeded = false;

    // Prepare RecyclerView for List
    playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets the RecyclerView skip relayout of itself when only item contents change.
    playlistRecycler.setHasFixedSize(true);
    // Setup layout manager for items
    layoutManager = new LinearLayoutManager(this);
    playlistRecycler.setLayoutManager(layoutManager);

    // Resolved only when still -1, so a value already held by this instance is kept.
    if(audioSourceId == -1) {
      audioSourceId = AccentColors.resolve(this);
    }

    // Keys here mirror those written in onSaveInstanceState; a restored status text is written to
    // the title view at once.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBad7Html = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      dataReloadNeeded = gettingTrackInfoItem != null;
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
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // The activity can be started with a track to play right away.
    Intent intent = getIntent();
    // Autoplay is read only on a fresh start, so rotating the screen does not replay the launch
    // track.
    if(intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;
    // If the manager is not busy loading, this activity starts the work itself; otherwise it waits
    // for the manager's broadcasts.
    if (!Audio195654_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio195654_track_types,
          R.array.Audio195654_track_files);
      if (playlistExpandable) {
        // Load the cached playlist; ignore its age while track info is shown or being fetched.
        needRefreshAction = true;
        // Example: a fresh start with no dialog gives 86400000 ms, one day; a restore while info
        // was shown or being fetched gives 0.
        long cacheAge = showingTrackInfo || dataReloadNeeded ? 0L : 86400000L;
        loadCachedPlaylist(cacheAge);
      } else {
        // Build the playlist directly from the resource arrays.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The key and id identify this playlist; the id is the class name, so playlists built by
        // this activity compare by the same id.
        playlistExpander.key = "Audio195654/playlist_668535_617121_195654";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
            R.array.Audio195654_track_files,
            R.array.Audio195654_track_titles,
            R.array.Audio195654_track_descriptions,
            R.array.Audio195654_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Shuffle and repeat come from the shared mode preferences so the built playlist starts in
        // the last chosen modes.
        resourceExpander.shuffleMode = getSavedShuffleMode();
        resourceExpander.repeatMode = getSavedRepeatMode();
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();
        // refreshAdapter installs the list, starts cache sync and handles any autoplay.
        refreshAdapter();
      }
    } else {
      // The playlist manager already holds a playlist.
      if (savedInstanceState == null) {
        // On a fresh start the expandable flag is computed and also decides the refresh action;
        // after recreation both keep their restored values.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio195654_track_types,
            R.array.Audio195654_track_files);
      }
      // If the manager is still expanding, the refresh spinner is shown now; stopRefreshAnimation
      // runs when PLAYLIST_EXPANDED or an expansion error arrives.
      boolean loading = Audio195654_PlaylistManager.isExpanding(this);
      if (loading) {
        startRefreshAnimation();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Rotation is read once here and kept in displayRotation.
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // White asks applyThemeColors to use the toolbar theme colors, since no image swatch is known
    // yet.
    applyThemeColors(Color.WHITE);
  }

  /**
   * White acts as a marker: it keeps colors from the toolbar theme, while any other title color
   * becomes the accent directly, so a real white swatch also takes the theme path. Transport
   * buttons, title and times use the accent; the shuffle and repeat indicators use iconTint.
   */
  private void applyThemeColors(int toolbarTitleColor) {
    if (toolbarTitleColor == Color.WHITE) {
      // Fall back to colors from the toolbar theme
      int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      // Without a toolbar theme attribute, accentColor keeps whatever value it already had.
      if (toolbarTheme != 0) {
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyleResource(this, toolbarTheme));
      }
    } else {
      // Use requested color from image swatch
      accentColor = toolbarTitleColor;
    }

    iconTint = accentColor;
    int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      // getSecondaryColor receives the accent as its second argument; with no toolbar theme,
      // iconTint equals the accent.
      iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getStyleResource(this, toolbarTheme), accentColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(accentColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(accentColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(accentColor);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it
    // is present.
    MenuInflater inflater = getMenuInflater();
    // Share appears only when shareMenuEnabled; refresh stays only when needRefreshAction and is
    // then remembered so spinner calls can reach it.
    inflater.inflate(R.menu.audio_list_options_menu, menu);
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is started now that refreshMenuItem is set.
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled;
    // Items not handled here fall through to the superclass.
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        // This entry always shows the no_current_track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        // The list position and playback state are saved before the playlist manager is asked to
        // expand the playlist again.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      // Repeat items act only when a playlist exists; without one they are reported unhandled and
      // reach the superclass.
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.share: {
        // Share text is taken in order from the service's now-playing text plus a shareable uri,
        // then from the activity's current item, then a generic line with the source name.
        String shareText = "";
        if ((audioService != null)
            && audioService.hasTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          // Now-playing text equal to the no_track string is not shared, so a stopped player falls
          // back to the uri or the generic text.
          if ((nowPlayingText != null)
              && (nowPlayingText.length() > 0)
              && !nowPlayingText.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if ((item2 != null)
              && item2.hasShareableUri()) {
            // The uri is separated by one space only when text is already present; example:
            // "listening to Song" and uri U give "listening to Song U", and empty text gives "U".
            shareText += shareText.length() > 0 ? " " + item2.uri : item2.uri;
          }
        } else if ((playlist != null)
            && (playlist.getCurrentIndex() != -1)) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AccentColors.getSourceName(this, audioSourceId));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);
        handled = true;
        break;
      }
      // The shuffle entries apply the mode but leave handled false, so the item also reaches the
      // superclass.
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          // Stopping is a start-service call with the service's own stop action, not a direct
          // method call.
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }
      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Each pause stores the list position, playback state and current track index in the activity
    // preferences.
    savePlaybackState();
    lastRotation = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Each time the menu is shown, the checked shuffle and repeat entries are set from the saved
   * preferences, not from the playlist object.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
      if (shuffleSubMenu != null) {
        MenuItem checkItem = shuffleSubMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
            R.id.shuffle_mode_on);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();
      if (repeatSubMenu != null) {
        // OFF is the default checked entry if the saved mode matches none of the cases.
        int checkedId = R.id.repeat_mode_off;
        switch (getSavedRepeatMode()) {
          case OFF: {
            checkedId = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK: {
            checkedId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            checkedId = R.id.repeat_mode_all;
            break;
          }
        }
        MenuItem checkItem = repeatSubMenu.findItem(checkedId);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being retained across a configuration change before the
    // superclass returns its object.
    lastRotation = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the values onCreate restores; the scroll offset is read from the live dialog view only
   * while it is shown, otherwise it is not written and restores as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      // Save the scroll position.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player type is reread on each start.
    streamingMode = PodcastPreferences.getPlayerType(this);
    // Binding is skipped when already bound or in progress, so repeated starts do not stack
    // bindings on audioServiceConnection.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.zennerel.instrumentalmusic.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start, matching the unconditional unbind in onStop.
    bindService(new Intent("com.zennerel.instrumentalmusic.AudioCache.action.START", null, this,
        AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    // Receivers are registered only when null, and onStop unregisters and nulls them, so each
    // start registers exactly one set.
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("com.zennerel.instrumentalmusic.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.zennerel.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.zennerel.instrumentalmusic.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.zennerel.instrumentalmusic.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.zennerel.instrumentalmusic.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver,
                audioServiceFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneFilter =
          new IntentFilter("com.zennerel.instrumentalmusic.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.zennerel.instrumentalmusic.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver,
                setRingtoneFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zennerel.instrumentalmusic.Audio195654.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zennerel.instrumentalmusic.Audio195654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zennerel.instrumentalmusic.Audio195654.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zennerel.instrumentalmusic.Audio195654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zennerel.instrumentalmusic.Audio195654.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Draws the controls from whatever audioService currently holds; the connection callback
    // redraws them again once binding completes.
    refreshPlayerUi();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Order matters: saving runs while the playlist is still current, the sync task is cancelled
   * before the cache service it uses is unbound, and receivers are dropped so no broadcast updates
   * a hidden screen.
   */
  @Override
  protected void onStop() {
    super.onStop();
    stopTitleBlink();
    // Skipped while the manager is already saving, so two saves do not overlap.
    if (playlistExpandable && !Audio195654_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The cache service is bound with the audio service and released with it.
    unbindService(cacheServiceConnection);
    // Unbinding only when bound or binding; unbinding a connection never bound throws.
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // Each receiver is unregistered and nulled, which lets onStart register a fresh one.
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
    // Dropping the cached views makes the next setTrackTitle and refreshPlayerUi look them up
    // again, and a null seekBar stops the progress loop from reposting.
    trackTitleView = null;
    seekBar = null;

    // Any refresh spinner is collapsed and the pending flag cleared.
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // A running info task is cancelled so its callback does not reach a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // The info view is inflated once per dialog creation and kept in trackInfoView; OK and
      // cancel both clear showingTrackInfo, which onPrepareDialog requires before filling it.
      case DIALOG_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case DIALOG_GET_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running task and removes the dialog, so the
        // next showDialog builds a fresh one; with no task this listener does nothing.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(DIALOG_GET_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Do the normal processing.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Each section (artist, album, year, shoutcast, description) shows its heading, divider
        // and text only when its string is non-empty, and hides all three otherwise.
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // A missing or empty title shows the track_has_no_title string.
            titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine  = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Restore the saved scroll position once laid out.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case DIALOG_GET_INFO: {
        // Chooses a task by item kind: live items use RemoteInfoTask or an empty result, assets
        // use AssetInfoTask on an opened file descriptor, and all other items use FileInfoTask on
        // the uri.
        final AudioItem item = this.gettingTrackInfoItem;
        if (item != null) {
          if (item.source.isLive()) {
            // Live items are queried online only when isNewBadHtml accepts their uri; otherwise
            // the dialog shows an empty result at once.
            if (isNewBadHtml(item.uri)) {
              // Fetch the stream information online.
              gettingTrackInfoItem = item;
              RemoteInfoTask.ResultCallback onlineTrackListener = new Audio195654_TrackResultCallback(this, item);
              RemoteInfoTask remoteTask = new RemoteInfoTask(onlineTrackListener);
              trackInfoTask = remoteTask;
              remoteTask.execute(new String[]{item.uri});
              break;
            }
            showTrackInfo(item, TrackResult.empty());
            break;
          }
          gettingTrackInfoItem = item;
          InfoCallback onlineTrackListener = new Audio195654_TrackInfoCallback(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(onlineTrackListener);
            trackInfoTask = assetTask;
            try {
              String path = item.uri;
              String playlistFolder = playlist != null ? playlist.folder : null;
              // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
              // opens "a.mp3" unchanged.
              String fullPath = (playlistFolder != null) && (!"".equals(playlistFolder))
                  ? playlistFolder + "/" + path : path;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
            } catch (IOException ioe) {
              // When the asset cannot be opened, the task and item are cleared and a fallback
              // runnable is posted so the UI can still respond.
              ioe.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Audio195654_TrackInfoFallbackRunnable(this, item));
              }
            }
            break;
          }
          FileInfoTask fileTask = new FileInfoTask(onlineTrackListener);
          trackInfoTask = fileTask;
          fileTask.execute(new String[]{item.uri});
        } else if (uiHandler != null) {
          // With no item to fetch, an error runnable is posted on the UI thread.
          uiHandler.post(new Audio195654_TrackInfoErrorRunnable(this));
        }
        break;
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored before playback
   * starts.
   */
  @Override
  public final void onTrackClick(int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onClick(View view) {
    // A null view maps to id 0, which matches none of the branches.
    final int id = (view == null) ? 0 : view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play hands the activity's playlist to the service and asks it to play the playlist's
        // current index, or 0 when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        intent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the service is not on this playlist, the previous and next buttons only move the
      // playlist cursor and redraw the list; no playback starts.
      if (isPlayingCurrentPlaylist()) {
        // Audio service is running this playlist; ask it to go to the previous track.
        Intent intent = new Intent(audioService.getPrevAction(), null,
            this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        // Audio service is not playing this playlist, so change tracks directly.
        playlist.previous();
        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        // Audio service is running this playlist; ask it to go to the next track.
        Intent intent = new Intent(audioService.getNextAction(), null,
            this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        // Audio service is not playing this playlist, so change tracks directly.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between the two modes and shows a toast naming the new state.
      Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
          return;
        }
      }
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Formats a share line: title alone, or title with a parenthesized detail list, plus the uri
   * when shareable; with no title, the uri alone; always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Examples: artist "A" and year "Y" give "T (A, Y)"; album "B" and year "Y" give "T (B,
        // Y)"; only year "Y" gives "T (Y)"; nothing extra leaves "T".
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The uri follows after one space when the title is non-empty.
        text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Stores the request first so it survives asynchronous permission prompts, then asks for storage
   * write access or, if already granted, sets the sound at once and clears the pending pair.
   */
  private void checkStoragePermission(int type, int index) {
    pendingRequestCode = type;
    pendingRingtoneType = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the system request is made from the dialog's OK button using the
      // stored code; cancel or dismissal clears the pending pair.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio195654.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    return;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
              }
            });
        return;
      }
      // The menu type doubles as the request code, so onRequestPermissionsResult can map it back
      // to a ringtone type.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      return;
    }
    // Menu types map to ringtone types as 1 to 1, 2 to 2 and 3 to 4, matching getRingtoneTypeName
    // and onRequestPermissionsResult.
    switch (type) {
      case 1:
        setRingtone(index, 1);
        break;
      case 2:
        setRingtone(index, 2);
        break;
      case 3:
        setRingtone(index, 4);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist no older than the given age; the
   * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers a fresh
   * expansion.
   */
  private void loadCachedPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.zennerel.instrumentalmusic.Audio195654.PlaylistManager.action.LOAD", null,
        this, Audio195654_PlaylistManager.class);
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195654_playlist.json");
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * With a real result the stream title is appended to the track title and a five-line stream
   * summary is built; otherwise only the title is kept. Artist, album and year are cleared in both
   * cases.
   */
  private void fillTrackInfo(AudioItem item, TrackResult result) {
    String shoutcastText;
    // The empty result is detected by identity against TrackResult.empty().
    if (result != null && result != TrackResult.empty()) {
      String newline = System.getProperty("line.separator");
      // Example: title "T" and stream title "S" give "T", two line separators, then "S"; an empty
      // stream title leaves "T".
      trackInfoTitle = result.getStreamTitle().length() > 0
          ? item.title + newline + newline + result.getStreamTitle() : item.title;
      // Lines: online or offline status, current and unique listeners, peak listeners, max
      // listeners, and bitrate, joined by the platform line separator.
      shoutcastText = new StringBuilder()
          .append(getString(result.online != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(result.peakListeners))).append(newline)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(result.maxListeners))).append(newline)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(result.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called by the info tasks' callbacks as well as here: the task fields are cleared at once, and
   * the dialog work is posted so it runs on the UI thread.
   */
  void showTrackInfo(final AudioItem item, final TrackResult result) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the info dialog is filled and shown, and the
          // scroll offset is reset so new content starts at the top.
          removeDialog(DIALOG_GET_INFO);
          fillTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Sequential mode shows the shuffle icon in iconTint; shuffle mode keeps the current drawable
   * and tints it with the accent.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = iconTint;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity's playlist, reshuffling it when shuffle is chosen, then to
   * the service's playlist, then updates the icon, saves the preference and shows the optional
   * message.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service playlist is reshuffled only when hasSameTracks reports it differs from the
      // activity's playlist, or when the activity has none.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // commit writes synchronously, so the next getSavedShuffleMode already sees the new value.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the repeat icon in iconTint, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat
   * icon, both ending with the accent tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = iconTint;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service is told first, then the activity's playlist, so both hold the same mode; the mode
   * is then persisted under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The same click listener serves OK and cancel; it tells them apart by the `which` argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only when playback is active and the service is on this playlist; otherwise
   * play is shown, so exactly one of the two found buttons is visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise checks the
   * file at the service's cache path.
   */
  private boolean isCachedFilePresent(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * True for any non-null uri that differs from lastBad7Html; while lastBad7Html is null, every
   * non-null uri passes.
   */
  private boolean isNewBadHtml(String uri) {
    return uri != null && !uri.equals(lastBad7Html);
  }

  /**
   * Stores the pending request, then offers the system write-settings screen for this package with
   * request code 50; onActivityResult continues the chain from there.
   */
  private void requestWriteSettings(int type, int index) {
    pendingRequestCode = type;
    pendingRingtoneType = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.zennerel.instrumentalmusic"));
                startActivityForResult(intent, 50);
                return;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                return;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
  }

  // Hands the new playlist to the audio service, keeping the current track if possible.
  private void matchPlaylist(Playlist newPlaylist) {
    // At both call sites the field `playlist` already refers to newPlaylist, so the equality test
    // compares the service's playlist with the new one. If they differ but isSameAs matches, the
    // current track is carried over; a service on an unrelated playlist is left untouched.
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.reset();
        if (!currentPlaylist.isEqualTo(playlist)) {
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = currentPlaylist.getCurrentIndex();
          // The service playlist's index is kept only if it still points at the service's current
          // item; otherwise that item is searched in the new playlist by identity, then by uri.
          if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // Example: service index 3 no longer matches, the current item is found at 5, so the new
          // playlist's index becomes 5; if both searches give -1, the index is left as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied so the new playlist reflects whether a track is
        // playing or paused.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
   * telephony for ringtones (type 1); each failure shows its own toast, and success hands the
   * item, folder and type to SetRingtoneService.
   */
  private void setRingtone(int index, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.source.isLive()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * The playlist index is set first so the list shows the choice even without a service; the play
   * intent is sent only when the adapter has an item at the position and the service reference
   * exists.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached title view makes the next setTrackTitle look it up again.
      trackTitleView = null;
      // If not bound, the same play intent is used to bind, and the connection callback redraws
      // the controls; otherwise they are redrawn now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * "Audio".toLowerCase() gives "audio", so this always returns "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps ringtone types 1, 2 and 4 to display names; any other type throws
   * IllegalArgumentException, so callers pass 4, not 3, for alarms.
   */
  private String getRingtoneTypeName(int type) {
    int nameId;
    if (type != 4) {
      switch (type) {
        case 1:
          nameId = R.string.ringtone;
          break;
        case 2:
          nameId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    } else {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  /**
   * statusText is stored even when the view cannot be found, so the title is still saved and
   * restored.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Stores a playlist built from the key, modes and id as the manager's last playlist, then sends
   * EXPAND with the four resource array ids, the file name and a save-after flag; the spinner runs
   * until PLAYLIST_EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.zennerel.instrumentalmusic.Audio195654.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio195654_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.key = "Audio195654/playlist_668535_617121_195654";
    playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    playlistExpander.shuffleMode = getSavedShuffleMode();
    playlistExpander.repeatMode = getSavedRepeatMode();
    playlistExpander.id = getClass().getName();
    Audio195654_PlaylistManager.setLastPlaylist(playlistExpander.build());
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio195654_track_files);
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio195654_track_titles);
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio195654_track_descriptions);
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio195654_track_types);
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195654_playlist.json");
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use or swaps its playlist, starts cache sync, scrolls to the
   * saved list position, then handles a pending autoplay or refresh.
   */
  void refreshAdapter() {
    if (playlistRecycler == null) {
      return;
    }
    if (playlistRecycler.getAdapter() == null) {
      playlistRecycler.setAdapter(new AudioListAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio195654));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    startCacheSync();
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // listIndex is the first fully visible row saved by savePlaybackState; 0 when nothing was
      // saved.
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Reads as isActive() || (isPaused() && !samePlaylist): example, a service paused on this
        // same playlist is not restarted, but autoPlayTrack is still cleared.
        if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no autoplay and no pending refresh, nothing is played and refreshPending is left as
        // it is.
        if (!refreshPending) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      refreshPending = false;
    }
  }

  /**
   * Shuffle and repeat modes live in one named preferences file, separate from the activity's own
   * getPreferences file used for list position.
   */
  private SharedPreferences getModePreferences() {
    return getSharedPreferences("com.zennerel.instrumentalmusic.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored name is turned back into the enum, with OFF as default; valueOf throws
   * IllegalArgumentException for a name that is not a constant. The playlist and service fallbacks
   * apply only when preferences are unavailable.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences preferences = getModePreferences();
    Playlist.RepeatMode repeatMode;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same lookup as the repeat mode, with SEQUENTIAL as default and the PLAYLIST_MODE key.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences preferences = getModePreferences();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row (-1, when none is fully visible, becomes 0) plus the
   * playlist's playback state name and current index; nothing is saved before the layout manager
   * exists.
   */
  void savePlaybackState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The guard used by the receivers, the prev and next buttons and the player UI: true only when
   * the service's playlist is the same as the one shown here.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * From API 23 changing system settings needs a per-app grant; earlier versions always allow it.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A null telephony manager counts as having telephony; only PHONE_TYPE_NONE reports false, which
   * hides the ringtone entry and blocks setting a ringtone.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise sets progressWhenReady
   * so onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation() {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    progressWhenReady = pending;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Looks up the seek bar again each time. When the service plays this playlist it enables seeking
   * and fills duration, position, times and title; otherwise it resets everything to zero, shows
   * no_track and redraws the list.
   */
  private void refreshPlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when the view is not cached, no status is stored, or the
          // stored status is no_track, so a message set by a broadcast is not overwritten.
          if (trackTitleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String positionText;
          if (position != -1) {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          // Example: duration 185000 from the service is formatted by TimeFormatter; -1 shows
          // "0:00".
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek, and only while the service is on this playlist; the time text
            // follows the drag either way.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The manager reads the playlist from setLastPlaylist, so it is stored before the SAVE intent is
   * sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.zennerel.instrumentalmusic.Audio195654.PlaylistManager.action.SAVE", null,
        this, Audio195654_PlaylistManager.class);
    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195654_playlist.json");
    Audio195654_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }

  // Starts syncing the tracks' cache states once the cache service and the playlist are both there.
  private void startCacheSync() {
    // A task that is still pending or running blocks a new one; a finished task is replaced.
    if (audioCacheService != null && playlist != null
        && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
      cacheSyncTask = new CacheSyncTask();
      // The task reads the playlist and both services through this reference from its background
      // thread.
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  private void startTitleBlink() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /**
   * Stops only when the time view has been found, and then makes it visible so the blink never
   * leaves it hidden.
   */
  void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both icons follow the saved preferences, which also drive the menu checks.
   */
  private void updateModeIcons() {
    updateShuffleIcon(getSavedShuffleMode());
    updateRepeatIcon(getSavedRepeatMode());
  }

  /**
   * Adds entries in groups 6 (info), 1 (ringtone, only with telephony), 2 (notification), 3
   * (alarm) and 4 (share), each with the row position as item id so onContextItemSelected can read
   * the track index from getItemId.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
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

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio195654_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 comes from requestWriteSettings: once writing settings is allowed, the chain
    // continues with the storage check for the stored request; otherwise the pending pair is
    // cleared.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          checkStoragePermission(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The group picks the action and the item id carries the track index; id -1 and unknown groups
   * go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Group 6 stores the selected track and shows the progress dialog, whose preparation starts
    // the matching info task.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null) {
          selected.source.isLive();
          gettingTrackInfoItem = selected;
          showDialog(DIALOG_GET_INFO);
        }
      }
      return true;
    }
    // Groups 1 to 3 need write-settings access first and storage access second before the
    // ringtone, notification or alarm sound is set.
    switch (groupId) {
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            checkStoragePermission(1, itemId);
            return true;
          }
          requestWriteSettings(1, itemId);
          return true;
        }
        return true;
      case 2:
        if (notificationSoundAllowed) {
          if (canWriteSettings()) {
            checkStoragePermission(2, itemId);
            return true;
          }
          requestWriteSettings(2, itemId);
          return true;
        }
        return true;
      case 3:
        if (alarmSoundAllowed) {
          if (canWriteSettings()) {
            checkStoragePermission(3, itemId);
            return true;
          }
          requestWriteSettings(3, itemId);
          return true;
        }
        return true;
      case 4:
        // Share builds a text intent from the selected track's formatted line, using the generic
        // source line when that line is empty.
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              String text = buildNowPlayingText(selected);
              String shareText = text.length() == 0
                  ? getString(R.string.listening_to, AccentColors.getSourceName(this, audioSourceId)) : text;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        return true;
      case 11:
        // Download the track and play it when done.
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
            // Separate request codes keep the play and load PendingIntents distinct;
            // FLAG_IMMUTABLE stops the receiver from altering their extras.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = selected.title;
            Intent playIntent = new Intent("com.zennerel.instrumentalmusic.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYLIST_MANAGER_PREFIX",
                Audio195654_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.zennerel.instrumentalmusic.extra.TITLE", title);
            }
            Intent loadIntent = Audio195654_PlaylistManager.createLoadIntent(this, "Audio195654_playlist.json");
            playIntent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
            if (playPendingIntent != null) {
              // With the cache service bound the download is queued directly; otherwise a DOWNLOAD
              // intent with the autoplay extras starts the service.
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(selected.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.zennerel.instrumentalmusic.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        return true;
      case 12:
        // Group 12 downloads without autoplay, under the same downloadable and non-live conditions
        // as group 11.
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.download(selected.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.zennerel.instrumentalmusic.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        return true;
      case 13:
        // Group 13 needs the cache service bound; otherwise it only consumes the item.
        if (playlist != null && audioCacheService != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            audioCacheService.cancelDownload(selected.uri);
            return true;
          }
        }
        return true;
      case 14:
      // Groups 14 and 15 both start the selected track.
      case 15:
        playTrack(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop (groups 16 and 17) act only on the track the service is currently playing
        // from this playlist.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      case 18:
        // Rewind the track to its start.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getTrackUri(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.updateProgress(playlist.getTrackUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      case 19:
        // Group 19 deletes the cached file directly or, without a bound cache service, through a
        // DELETE intent.
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFile(selected.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.zennerel.instrumentalmusic.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", selected.uri);
            startService(deleteIntent);
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4; a denial sets nothing, and the
    // pending pair is cleared for every request code.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * For an expandable playlist, the manager's stored status decides the reload: EXPANDED runs a
   * new expansion, SAVED loads the cached copy with a one-day limit, and other states do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audio195654_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadCachedPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    // -1 means no background swatch, leaving the controls bar unchanged; the title color always
    // goes to applyThemeColors.
    if (backgroundColor != -1) {
      toolbarSwatchColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyThemeColors(titleColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the playlist manager's answers: loaded and expanded playlists replace the shown one, a
   * missing cache starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.zennerel.instrumentalmusic.Audio195654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before `playlist` is replaced, so it compares with the playlist shown before
        // the load: true when a service exists and holds no playlist or the same one. Example: a
        // service playing another playlist gives false and keeps its own.
        boolean updateService = !((audioService == null)
            || ((audioService.getPlaylist() != null)
            && !audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        // The loaded playlist takes the saved modes, then is matched to the service, shown, saved
        // again and, if allowed, handed to the service.
        Playlist savedPlaylist = Audio195654_PlaylistManager.getLastPlaylist();
        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          matchPlaylist(playlist);
          refreshAdapter();
          updateModeIcons();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlayerUi();
          // Restarts the blink when the service is paused on the newly loaded playlist.
          if (audioService != null && isPlayingCurrentPlaylist()
              && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            startTitleBlink();
          }
        }
        return;
      }
      if ("com.zennerel.instrumentalmusic.Audio195654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.zennerel.instrumentalmusic.Audio195654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = !((audioService == null)
            || ((audioService.getPlaylist() != null)
            && !audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        // Same replacement as for a loaded playlist, without saving or redrawing the player, and
        // the spinner is stopped afterwards even when no playlist arrived.
        Playlist savedPlaylist = Audio195654_PlaylistManager.getLastPlaylist();
        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          matchPlaylist(playlist);
          refreshAdapter();
          updateModeIcons();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // Only ERROR broadcasts get here; the status extra is parsed with valueOf, and only
      // ERROR_EXPANDING has an effect.
      if (!"com.zennerel.instrumentalmusic.Audio195654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.zennerel.instrumentalmusic.Audio195654.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * Reacts to the service's broadcasts, but only while the service is on this playlist, so another
   * playlist's playback never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        // Ignore if not running the focus playlist.
        return;
      }
      // Each playback state sets the play or pause button and the blink: Stopped clears progress
      // and title, Preparing shows the new title, Playing redraws the whole player and restarts
      // the progress loop, Paused starts the blink.
      if ("com.zennerel.instrumentalmusic.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.STATE");
        intent.getIntExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) Audio195654.this.findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // The title is cleared on stop unless it already shows no_track.
            if ((statusText != null)
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          case Playing: {
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
          }
          default:
            break;
        }
        // Signal adapter to update play/pause status icon.
        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.zennerel.instrumentalmusic.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Position updates move the bar and time directly; a missing extra reads as 0.
          int progress = intent.getIntExtra("com.zennerel.instrumentalmusic.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.format(progress));
        }
      } else if ("com.zennerel.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; if the service has stopped while a real title is shown, the
        // title is cleared instead.
        if ((text == null)
            || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if ((audioService != null)
            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
            && (statusText != null)
            && !statusText.equals(getString(R.string.no_track))) {
          // Player has stopped while a track title is still shown; clear it.
          text = "";
        }
        setTrackTitle(text);
      } else if (!"com.zennerel.instrumentalmusic.broadcast.TRACK_CHANGED".equals(action)
          && "com.zennerel.instrumentalmusic.broadcast.ERROR".equals(action)) {
        // Display messages from the Audio Service.
        final String msg = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.ERROR_MESSAGE");
        // Error messages from the service replace the track title.
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.zennerel.instrumentalmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.zennerel.instrumentalmusic.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files and the player.
  final class CacheSyncTask extends AsyncTask {
    Audio195654 activity;

    /**
     * Runs on a background thread and returns whether any cache entry changed. With the player
     * bound it also syncs play states and starts queued downloads; without it, only the file
     * checks run.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on each pass, so cancelling in onStop ends it after the
          // current track.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(currentItem);
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // An entry marked in cache whose file is gone, or whose cache is disabled, is
                // unmarked; a DOWNLOADED entry not yet marked is marked if its file exists, else
                // reset to NONE.
                if (cacheItem.inCache) {
                  if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))) {
                    activity.audioCacheService.setInCache(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                    activity.audioCacheService.setInCache(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued tracks start downloading only when downloads are allowed and the track is
                // downloadable and not live; a PLAYING or STREAMING mark on any track that is not
                // the current one becomes STOPPED.
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.source.isLive()) {
                    activity.audioCacheService.download(track.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                    && (!samePlaylist || !isCurrent)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING, PLAYING or PAUSED from the service state; when
              // it is neither playing nor paused its status is left alone.
              if (samePlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.audioCacheService;
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // Example: a DOWNLOADED entry whose file was deleted is reset to NONE and counts
                // as a change, so onPostExecute redraws the list.
                if (cacheItem.inCache) {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                    continue;
                  }
                  activity.audioCacheService.setInCache(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                    activity.audioCacheService.setInCache(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread; the list is redrawn only when the task was not cancelled, something
     * changed and the RecyclerView still exists.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.playlistRecycler != null) {
        RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
