/*
 * Shows one playlist of tracks as a list with playback controls, driving playback through a bound
 * AudioService and per-track download state through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays in onCreate or, when Playlist.isExpandable says so,
 * loaded or expanded by Audio195651_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds both services and registers the three receivers, and
 * onStop undoes each of these, so service references, receivers and cached views are current only
 * between those calls. Playback state reaches the screen through AudioServiceReceiver broadcasts,
 * refreshPlaybackUi and the once-a-second progressUpdater, while shuffle and repeat modes live in
 * shared preferences and are pushed to both the local and the service's playlist. Context menu
 * entries lead to downloads, ringtone setting behind two permission steps, sharing, and a track
 * info lookup shown through two managed dialogs.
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
 * The activity is its own click listener for every control button and its own item and
 * context-menu listener for the track list adapter, so onClick, onTrackClick and
 * onCreateTrackContextMenu all dispatch on view ids or list positions rather than on separate
 * listener objects.
 */
public class Audio195651 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Obtained in onCreate and used only to register receivers in onStart and unregister them in
     * onStop; these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers one only when its field is null, and onStop unregisters it and sets the field back
     * to null, so repeated start and stop cycles never register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True from the playback connection callback until onStop or a disconnect; together with
     * serviceStarting it decides whether onStart binds again and whether onStop must unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set by the connection callback and dropped only in onDestroy, so after onStop it can still
     * hold the last bound service; most uses check it for null first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Non-null once the cache service connects; every cache action falls back to a plain
     * startService intent when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHolder cacheState;

    /**
     * Each of these gates both the context menu entry in onCreateTrackContextMenu and the matching
     * action in onContextItemSelected, so a menu id that arrives while its flag is false does
     * nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Read in onCreateOptionsMenu: when false the share item is removed from the inflated menu,
     * when true it is forced to show as an action with the share icon.
     */
    private boolean shareVisible = false;

    /**
     * Records that refresh progress should be shown but the refresh menu item did not exist yet;
     * onCreateOptionsMenu applies it once the item is created. It is saved and restored with the
     * instance state so a rotation during an expansion keeps the progress visible.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists,
     * since only those can be re-expanded by the playlist manager.
     */
    private boolean refreshNeeded;
    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed;
     * showRefreshProgress and hideRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * The playlist shown in the list. It may be replaced by the service's own instance (when
     * isSameAs matches) or by the one the playlist manager hands back, so the activity and service
     * can end up sharing one object.
     */
    private Playlist playlist;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in its serviceReference field; later code checks
            // audioService for null before use, since the reference may yield nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Run first so the seek bar, times and title reflect a track the service may already
            // be playing before any new broadcast arrives.
            refreshPlaybackUi();
            isSeekDebugEnabled();

            // A paused track of this playlist makes the current time blink, matching what the
            // Paused broadcast would do had it arrived while the activity was away.
            if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                pauseTitleBlink();
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSameAs ours, the activity switches to the service's instance so index changes are
            // seen by both; if the service has none or an empty one, ours is handed to it. If the
            // service plays a different non-empty playlist, neither side changes and
            // isPlayingCurrent stays false.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // ensure same instance
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isCacheDebugEnabled());
                        isCacheDebugEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheDebugEnabled());
                }
                isCacheDebugEnabled();
                // Auto play is consumed here at most once: an AutoPlayTrack extra of 3 starts
                // playTrack(3) and resets the field to -1. The block runs only when a playlist
                // already exists; when it is still loading, refreshList performs the same check
                // later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat icons are drawn from the saved preferences, which the
            // connection may have just pushed to the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value, and onStart will bind
            // again because neither serviceBound nor serviceStarting is set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the file that holds the cache states, then merges in entries kept under the
            // older per-activity file name.
            cacheService.setCurrentFile("audio_cache.dat");
            String oldCacheFilename = "Audio195651_cache.dat";
            cacheService.mergeCache(oldCacheFilename);
            isCacheDebugEnabled();
            // Cache syncing needs both the cache service and a playlist; this call covers a
            // playlist that arrived first, while refreshList covers a cache service that connected
            // first.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Any cached state from the previous connection is discarded, since it belonged to a
            // service that is gone.
            cacheState = null;
            isCacheDebugEnabled();
        }
    };

    /**
     * View references are looked up lazily on first use; onStop clears trackTitleView and seekBar
     * so they are found again after the activity comes back.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * statusText is updated even when the view cannot be found, because it is saved in the
     * instance state and compared against the no_track string by the receivers and
     * refreshPlaybackUi.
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

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when active is true and the
     * service's playlist is this one; for example, active true while the service plays another
     * playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean playing = active && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // blinks the current time while playback is paused
    private BlinkTimer titleBlinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            }
    );

    /**
     * Both stopping the timer and restoring visibility need the time view to be cached; restoring
     * it matters because the timer may have stopped on an invisible tick.
     */
    private void stopTitleBlink() {
        if (titleBlinkTimer != null && currentTimeView != null) {
            titleBlinkTimer.stop();
            // make sure the time stays visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink of the current time while playback is paused.
     */
    private void pauseTitleBlink() {
        if (titleBlinkTimer != null) {
            titleBlinkTimer.start();
        }
    }

    /**
     * Starts false, so the first blink tick hides the time.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; track info
     * callbacks use it to reach the dialogs from background work.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means not yet resolved; onCreate resolves it once through AccentColors, and the share
     * actions use it to name the source when no track text is available.
     */
    int appIconResource = -1;

    // The pending item that we are trying to get information about for the current request
    AudioItem pendingItem;

    /**
     * The running track info lookup, if any; cancelling the progress dialog or destroying the
     * activity cancels it and clears it.
     */
    TrackInfoTask currentTask;

    // The last bad HTML that we got. If we get this html again, we will *not* try to parse it
    volatile String lastBadHtml;

    /**
     * Shared by every instance of the activity, as it holds no per-activity state in this class.
     */
    private static final AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio195651_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource shared with other activities of the
     * app.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is judged reachable by the shared navigation helper using the "material"
        // style key.
        return activityHelper.isParentReachable(this, "material");
    }

    /**
     * Preferences come first, defaulting to OFF when the key is missing; valueOf throws
     * IllegalArgumentException for a stored name that is no enum constant. Since getString returns
     * the default for a missing key, the later fallbacks to the playlist, the service and OFF are
     * reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as the repeat mode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL;
     * the fallbacks apply only when no preferences object is available.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * accentColor colors the transport buttons and texts, tintColor the shuffle and repeat
     * indicators; both start from the same value until applyToolbarTheme replaces them.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * The swatch color last given for the toolbar, also used as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * A swatch of -1 leaves the controls background as it is, and an accent of -1 makes
     * applyToolbarTheme derive the accent from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    /**
     * With accent -1 the accent becomes the primary color of the style named by the toolbar_theme
     * attribute; when that attribute does not resolve, the previous accentColor is kept. The tint
     * then defaults to the accent and is replaced by the theme's secondary color when the theme
     * resolves. The accent goes to play, pause, previous, next and the three text views, the tint
     * to the shuffle and repeat indicators, which updateShuffleIcon and updateRepeatIcon recolor
     * by mode later.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            int actionBarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (actionBarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyleResource(this, actionBarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        this.tintColor = this.accentColor;
        int actionBarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (actionBarTheme != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyleResource(this, actionBarTheme), this.accentColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
    }

    /**
     * Builds the text shared for a track. With title "Song", artist "A", no album and year "1999"
     * the text is "Song (A, 1999)"; a shareable URI is appended after a space. Without a title the
     * URI alone is used, and with neither the description stays empty. The result is always
     * wrapped in the listening_to format string, so it is never empty even when the description
     * is.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean addArtist = artist != null && artist.length() > 0;
                boolean addAlbum = album != null && album.length() > 0;
                boolean addYear = year != null && year.length() > 0;
                if (addArtist || addAlbum || addYear) {
                    title += " (";
                    if (addArtist) {
                        title += artist;
                        if (addAlbum) {
                            title += ", " + album;
                        }
                        if (addYear) {
                            title += ", " + year;
                        }
                    } else if (addAlbum) {
                        title += album;
                        if (addYear) {
                            title += ", " + year;
                        }
                    } else if (addYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Index from the AutoPlayTrack intent extra, or -1 for none; it is cleared once a playTrack
     * attempt is made for it.
     */
    private int autoPlayTrack = -1;

    /**
     * Requests playing the first track once the playlist and service are both ready; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * True when the playlist comes through the playlist manager instead of being built at once;
     * restored from the saved state so a recreation does not have to ask Playlist again.
     */
    private boolean playlistExpandable;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The text last put in the track title, or a restored value; the no_track string here marks
     * that nothing real is shown.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio195651_activity_title);

        // The stub carrying the music_controls id is replaced by the music_controls layout; NO_ID
        // makes the inflated root keep the id from its own layout rather than the stub's inflated
        // id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // All transport and mode buttons share this activity as listener, and onClick tells them
        // apart by view id.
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

        // The list is expected in the audio_main layout; a fixed size lets RecyclerView skip
        // relayout of itself when the adapter content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconResource == -1) {
            appIconResource = AccentColors.resolve(this);
        }

        // The keys read here must match those written in onSaveInstanceState, including the
        // LastBad7Html spelling used in both places.
        boolean restored = savedInstanceState != null;
        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;

        if (restored) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored item means a track info lookup was running when the activity was
            // destroyed, which also forces a full playlist load below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasGettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service broadcast can update it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The intent extra is read on a fresh start only, so a recreation after rotation does
            // not play the track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is not loading, the playlist is either loaded from its saved file or
        // built from resources. The load max age is 24*60*60*1000 = 86,400,000 ms, one day, the
        // same value onRestart passes, and the result arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        if (!Audio195651_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio195651_track_types, R.array.Audio195651_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // a playlist that is showing or fetching track info must be loaded regardless of its age
                boolean gettingTrackInfo = showingTrackInfo || wasShowingTrackInfo || wasGettingTrackInfo;
                long maxAge = gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays. The
                // identity string must match the one used in expandPlaylist, or isSameAs checks
                // against the service will fail.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio195651/playlist_668535_617121_195651";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this,
                        R.array.Audio195651_track_files,
                        R.array.Audio195651_track_titles,
                        R.array.Audio195651_track_descriptions,
                        R.array.Audio195651_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                // The class name serves as the playlist id, which the cache-and-play action sends
                // to the service as PLAYLIST_ID.
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();

                // Installs the adapter for the new playlist, restores the scroll position and may
                // start auto play.
                refreshList();
            }
        } else {
            // The manager is already busy, for example after a rotation; the result will arrive by
            // broadcast. On a recreation the flags were already restored from the bundle, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio195651_track_types, R.array.Audio195651_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio195651_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation time is recorded.
            displayRotation = display.getRotation();
        }

        // Colors from the theme are applied right away; a toolbar swatch reported later through
        // onToolbarSwatchReady overrides them.
        applyToolbarTheme(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the getting track info state, just in case
        if (pendingItem != null) {
            // The parcelable item lets a recreated activity know a lookup was in progress.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // save any bad html so we can avoid parsing it again
        outState.putString("LastBad7Html", lastBadHtml);

        // save track info display state and values, if shown
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog view exists; otherwise no offset is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // and save the values anyway
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // the share item is always shown as an action
        if (shareVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove share menu item from the menu
            menu.removeItem(R.id.share);
        }

        // The item is kept for showRefreshProgress. If an expansion started before the menu
        // existed, the pending flag shows the progress now and is cleared by showRefreshProgress.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // reflect the current progress state on the newly created item
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // let the superclass handle the remaining menu items, if any
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each submenu gets the checked entry matching the saved modes: SEQUENTIAL checks shuffle off
     * and any other shuffle mode checks shuffle on; ONE_TRACK and ALL_TRACKS pick their entries
     * and every other repeat mode checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // sync shuffle and repeat mode with their menus
        MenuItem menuItem;
        MenuItem subMenuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int selectedItem = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(selectedItem);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int selectedItem = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subMenuItem = subMenu.findItem(selectedItem);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle and repeat modes live in this named, app-private file, which differs from the
     * activity's own getPreferences file used by savePlaybackState and refreshList.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zennerel.instrumentalmusic.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The ringtone action and track waiting on a permission, or -1 for none; startRingtoneSet and
     * requestWriteSettings set them, and every permission result or dialog outcome clears them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * The request code is the SET_RINGTONE constant passed to requestPermissions by
     * startRingtoneSet, so it picks the RingtoneManager type directly. The pending values are
     * cleared after any result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_NORMAL:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_RINGTONE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_RINGTONE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write settings screen: if the permission is now granted and a
        // request is pending, the flow continues with the storage permission step in
        // startRingtoneSet; otherwise the pending request is dropped.
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    startRingtoneSet(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting prevents a second bind while the first one is still connecting. onStop
        // unbinds and clears it whether the service was bound or still connecting.
        if (!serviceBound && !serviceStarting) {
            // The playback bind asks for auto-creation and passes player type 0; the connection
            // callback sets serviceBound.
            serviceStarting = true;
            Intent bindIntent = new Intent("com.zennerel.instrumentalmusic.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the cache service, which keeps the cache states of the tracks
        bindService(new Intent("com.zennerel.instrumentalmusic.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // The playback receiver listens for state, now-playing text, position, track change
            // and error broadcasts.
            IntentFilter playbackFilter = new IntentFilter("com.zennerel.instrumentalmusic.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.zennerel.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.zennerel.instrumentalmusic.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.zennerel.instrumentalmusic.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.zennerel.instrumentalmusic.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zennerel.instrumentalmusic.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zennerel.instrumentalmusic.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // The playlist receiver listens for loaded, not loaded, saved, expanded and error
            // broadcasts of this activity's playlist manager.
            IntentFilter playlistFilter = new IntentFilter("com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // On a first start audioService is still null, so this shows the cleared no-track state
        // until the connection callback runs it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a manager-backed playlist is refreshed on restart: an EXPANDED status starts a new
        // expansion and a SAVED status reloads the saved file if it is at most 86,400,000 ms, one
        // day, old.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio195651_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are written on every pause, so refreshList can
        // scroll back after any return.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTitleBlink();

        // The playlist with its shuffle and repeat mode is saved unless the manager is saving
        // already.
        if (playlistExpandable && !Audio195651_PlaylistManager.isSaving(this)) {
            // persist the playlist, including shuffle and repeat mode
            savePlaylist();
        }

        // The sync task reads cacheService and the playlist in the background, so it is cancelled
        // before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Release the AudioCacheService
        unbindService(cacheConnection);

        // Unbinding also covers a bind that is still connecting, which is why serviceStarting
        // counts here too.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are looked up afresh after a restart.
        this.trackTitleView = null;
        this.seekBar = null;

        // The refresh item is collapsed while the screen is not visible; an expansion still
        // running will report back through the next receiver.
        hideRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True while the metadata dialog is up; the OK button and cancelling clear it, and it is saved
     * so a recreation reopens the dialog state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Filled by fillTrackInfo and read by onPrepareDialog; they are saved with the instance state
     * even when the dialog is closed.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each section, artist, album, year, stream status and description, shows its heading,
            // separator line and text only when its text is non-empty and hides all three
            // otherwise. The title falls back to the track_has_no_title string.
            case METADATA_DIALOG_ID:
            {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog is laid out,
                            // restoring the offset saved across a recreation; returning here only
                            // skips the break, since the description is the last section.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Runs each time the progress dialog is shown and starts the lookup for pendingItem;
            // without an item an error task is posted instead.
            case GET_TRACK_INFO_DIALOG_ID:
            {
                // get the track info in the background
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                    break;
                }
                // Live items have their page fetched remotely, unless the item's URI equals
                // lastBadHtml, in which case an empty result is shown straight away.
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        RemoteInfoTask task = new RemoteInfoTask(new ResultCallback(this, item));
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        break;
                    }
                    // the same page was already found unparseable, so don't try it again
                    showTrackInfo(item, TrackResult.empty());
                    break;
                }

                pendingItem = item;

                InfoCallback callback = new Audio195651_TrackInfoCallback(this, item);

                // Asset paths are prefixed with the playlist folder: folder "music" and URI
                // "a.mp3" open "music/a.mp3". When the asset cannot be opened the lookup is
                // abandoned and whatever the item itself carries is shown.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // show what the item itself knows
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                    }
                } else {
                    // Other items are read by a file-based task given the item's URI.
                    FileInfoTask task = new FileInfoTask(callback);
                    currentTask = task;
                    task.execute(new String[]{item.uri});
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The dialog view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset; the managed dialog is reused until
            // removeDialog is called for its id.
            case METADATA_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog so the next request
                // creates it afresh; when no task is set, cancelling only dismisses it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled so its result no longer reaches this activity after it is
        // destroyed.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // The scroll state is saved before the playlist is expanded again from its resources.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio195651.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The repeat entries act only when a playlist exists; otherwise the item stays
            // unhandled and goes to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            // Shuffle entries change the mode but leave handled false, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            // The share text prefers the service's now-playing text (skipping the no_track
            // placeholder) plus a shareable URI, then the current playlist item through
            // describeItem, and finally the app's source name. For example, a now-playing text "X"
            // with a shareable URI gives listening_to("X") followed by a space and the URI.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeItem(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    String brand = AccentColors.getSourceName(this, appIconResource);
                    title = getString(R.string.listening_to, brand);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        // let the superclass handle common menu items
        if (!handled) {
            boolean ret = super.onOptionsItemSelected(item);
            if (ret) {
                handled = true;
            }
        }
        return handled;
    }

    private void savePlaylist() {
        // The playlist is handed to the manager through a static before the service is started, so
        // it is already in place when the save intent is handled.
        Intent intent = new Intent("com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.action.SAVE", null, this, Audio195651_PlaylistManager.class);
        intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195651_playlist.json");
        Audio195651_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when no row is fully visible (-1);
            // refreshList scrolls back to it. commit writes the file synchronously before
            // returning.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Remember the playlist state (playing, paused, etc.)
                        editor.putString("playerState", playlist.playbackState.name());
                        // While we're at it, remember the current track index
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean firstLaunch = true;

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service, replacing whatever it held, and
                    // starts its current index, or 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio195651.this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio195651.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio195651.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service plays this playlist the command goes to the service; otherwise
                // only the local selection moves and the list is redrawn. isPlayingCurrent being
                // true implies audioService is set.
                case R.id.prev:
                    if (isPlayingCurrent()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, Audio195651.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio195651.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrent()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio195651.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio195651.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The toggle reads the saved mode, so it follows the preference rather than the
                // playlist field.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getSavedShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getSavedRepeatMode();
                    switch (mode) {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist isSameAs
     * this one; most UI decisions and the playback receiver depend on it.
     */
    private boolean isPlayingCurrent() {
        boolean active = false;
        if (audioService != null && playlist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(playingPlaylist)) {
                active = true;
            }
        }
        return active;
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a view with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry is the code onContextItemSelected switches on (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the track position.
     * Entries appear only for a valid index; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // An item id of -1 carries no track position, so it belongs to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Cache and play: a PLAY intent for this track is wrapped in an immutable
            // PendingIntent that the cache service fires after the download. It carries a second
            // PendingIntent for loading the saved playlist file; each gets its own RequestCodes
            // value so the two never match as the same PendingIntent.
            case 11: {
                // cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        int nextCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;

                        String title = audioItem.title;

                        Intent intent = new Intent("com.zennerel.instrumentalmusic.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", index);
                        intent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYLIST_MANAGER_PREFIX", Audio195651_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.zennerel.instrumentalmusic.extra.TITLE", title);
                        }

                        Intent load = Audio195651_PlaylistManager.createLoadIntent(this, "Audio195651_playlist.json");
                        intent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, nextCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayIntent != null) {
                            // The bound service queues the download directly; otherwise a DOWNLOAD
                            // intent with the same URI and autoplay intent starts the cache
                            // service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.zennerel.instrumentalmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Plain download without autoplay, through the bound service if present or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.zennerel.instrumentalmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.zennerel.instrumentalmusic.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the case ends and the method
            // still returns true.
            case 13: {
                // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // play
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the service plays this playlist and the index is its
            // current item; auto start is turned off first.
            case 16: {
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio195651.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio195651.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Restarting the current track seeks to 0 and resets its stored progress; for any
            // other track only the stored progress is reset. The list is redrawn when either
            // happened.
            case 18: {
                // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean updatedUi = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getTrackUri(index), 0);
                        }
                        updatedUi = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getTrackUri(index), 0);
                        updatedUi = true;
                    }
                    if (updatedUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.zennerel.instrumentalmusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zennerel.instrumentalmusic.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Ringtone, notification and alarm each need the write settings permission first and
            // then, inside startRingtoneSet, the storage permission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneSet(SET_RINGTONE_NORMAL, index);
                    } else {
                        requestWriteSettings(SET_RINGTONE_NORMAL, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneSet(SET_RINGTONE_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(SET_RINGTONE_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneSet(SET_RINGTONE_ALARM, index);
                    } else {
                        requestWriteSettings(SET_RINGTONE_ALARM, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String shareText = describeItem(shareItem);
                            if (shareText.length() == 0) {
                                String brand = AccentColors.getSourceName(this, appIconResource);
                                shareText = getString(R.string.listening_to, brand);
                            }
                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // The item becomes pendingItem and the progress dialog is shown; onPrepareDialog then
            // starts the lookup.
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the pending request before anything else so callbacks can resume it. With storage
     * permission granted the tone is set at once and the pending values are cleared; otherwise a
     * rationale dialog or a direct request follows, and the answer arrives in
     * onRequestPermissionsResult with the SET_RINGTONE constant as request code.
     */
    private void startRingtoneSet(int request, int index) {
        pendingPermissionRequest = request;
        pendingPermissionTrack = index;

        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);

                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio195651.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // request permission for the first time
                ActivityCompat.requestPermissions(Audio195651.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            switch (request) {
                case SET_RINGTONE_NORMAL:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_RINGTONE_NOTIFICATION:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_RINGTONE_ALARM:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Shows a confirmation, and on OK opens the system write settings screen for this package; the
     * answer arrives in onActivityResult under ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE. Cancel,
     * back or any other button drops the pending request.
     */
    private void requestWriteSettings(int request, int index) {
        pendingPermissionRequest = request;
        pendingPermissionTrack = index;

        String title = getString(R.string.write_settings_permission_request);

        showConfirmDialog(title, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zennerel.instrumentalmusic"));
                        startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        boolean hasPermission = false;
        // Before API 23 there is no runtime write settings check, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only broadcasts for this activity's playlist are handled; a service playing another playlist
     * leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                // only the active playlist reacts to the service
                return;
            }
            if ("com.zennerel.instrumentalmusic.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.STATE");
                intent.getIntExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the service must always send
                // a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position and
                    // time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped blanks a real title but keeps the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isUiRefreshEnabled();
                        // Playing refreshes the whole UI, which also restarts the once-a-second
                        // progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        pauseTitleBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zennerel.instrumentalmusic.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a cached seek bar the position update is not shown.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zennerel.instrumentalmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                    return;
                }
                isSeekDebugEnabled();
            } else if ("com.zennerel.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTitleUpdateEnabled();
                String nowPlaying = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a text that arrives while the
                // service is stopped and a real title is showing is blanked instead of shown.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.zennerel.instrumentalmusic.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zennerel.instrumentalmusic.broadcast.ERROR".equals(action)) {
                // Errors replace the track title with the message.
                String errorMessage = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isSameTrack is computed before playlist is replaced, while it still refers to the
            // old one: it is true when the service has no playlist or plays the old one. The saved
            // modes are re-applied to the loaded playlist, which is saved again at once.
            if ("com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSameTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                Playlist playList = Audio195651_PlaylistManager.getCurrentPlaylist();
                if (playList != null) {
                    playlist = playList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // resumes playback at the right item, if necessary
                    setCurrentPlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    // save the playlist immediately, otherwise it might be lost on exit
                    savePlaylist();

                    if (isSameTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isUiRefreshEnabled();
                    refreshPlaybackUi();
                    isSeekDebugEnabled();

                    if (audioService != null && isPlayingCurrent()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        pauseTitleBlink();
                    }
                    isCacheDebugEnabled();
                }
            } else if ("com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                Playlist playList = Audio195651_PlaylistManager.getCurrentPlaylist();
                if (playList != null) {
                    playlist = playList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // resumes playback at the right item, if necessary
                    setCurrentPlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    if (isSameTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheDebugEnabled();
                }

                hideRefreshProgress();
            } else if ("com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names which step failed; only a failed expansion needs the refresh
                // progress hidden.
                String value = intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The adapter is created once and later only given the new playlist. The scroll position saved
     * by savePlaybackState is restored, and pending auto play runs when the service is active, or
     * paused on another playlist: isActive() || (isPaused() && !isSameTrack). autoPlayTrack is
     * cleared after any attempt; autoPlayPending is cleared only when the method reaches its end.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio195651));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !isSameTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !isSameTrack) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The index is selected first so the adapter and service see it. Playback starts only when the
     * adapter returns an item for the index and the service is set; clearing trackTitleView forces
     * a new lookup. Without a bound service the same play intent is used to bind, and the
     * connection callback refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * True between a bind request and onStop, so onStart does not bind twice while the first bind
     * is still connecting.
     */
    private boolean serviceStarting = false;

    /**
     * Yields "audio_event": the lower-cased type name followed by "_event".
     */
    private static String buildEventName() {
        final StringBuffer eventBuffer = new StringBuffer("Audio".toLowerCase());
        eventBuffer.append("_").append("event");
        String eventName = eventBuffer.toString();
        return eventName;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheDebugEnabled();
        }
    }

    /**
     * Request codes for the storage permission, one for each RingtoneManager type.
     */
    private static final int SET_RINGTONE_NORMAL = 1;
    private static final int SET_RINGTONE_NOTIFICATION = 2;
    private static final int SET_RINGTONE_ALARM = 3;

    private static final int ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Managed dialog ids: the progress dialog of a lookup and the dialog showing its result.
     */
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    private static final int METADATA_DIALOG_ID = 2;

    /**
     * The running or last cache sync task; startCacheSync starts a new one only when none exists
     * or the last one has finished.
     */
    private CacheSyncTask cacheTask;

    /**
     * Starts syncing the cache states with the playlist once the cache service and the playlist are
     * both there.
     */
    private void startCacheSync() {
        // A call made while a sync is still running starts nothing, so it is not queued.
        if (cacheService != null && playlist != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Runs the sync in the background and reads the activity's fields directly through activity,
     * which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio195651 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needUiUpdate = false;

            // For each tracked item: a pinned file is unpinned when offline caching is off or the
            // file is missing; a DOWNLOADED item is pinned when kept and present and set to NONE
            // otherwise; a QUEUED downloadable, non-live item is downloaded when auto download is
            // allowed; and PLAYING or STREAMING on any item that is not the service's current one
            // becomes STOPPED.
            if (currentPlaylist != null && activity.cacheService != null) {

                boolean keepOffline = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSameTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the empty item is used, so no item counts as current.
                    AudioItem currentTrack = isSameTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        boolean isCurrentTrack = item.isSameAs(currentTrack);

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.inCache) {
                                // pinned file must still be present, or else unpin
                                if (!(keepOffline && activity.cachedFileExists(cacheItem.filePath))) {
                                    activity.cacheService.setInCache(uri, false);
                                    needUiUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // file must still be present, or else set as NONE
                                if (keepOffline && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.cacheService.setInCache(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needUiUpdate = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isSameTrack || !isCurrentTrack)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                needUiUpdate = true;
                            }
                        }

                        if (!isSameTrack || !isCurrentTrack) {
                            continue;
                        }

                        // the current track is playing or paused
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            needUiUpdate = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            needUiUpdate = true;
                        }
                    }
                } else {
                    // Without a playback service only the pin and file-presence checks run; every
                    // item that reaches the end of the branch counts as changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.inCache) {
                                // pinned file must still be present, or else unpin
                                if (keepOffline && activity.cachedFileExists(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.cacheService.setInCache(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // file must still be present, or else set as NONE
                                if (keepOffline && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.cacheService.setInCache(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needUiUpdate = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag tells onPostExecute whether the list needs redrawing.
            return new Boolean(needUiUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // The list is redrawn only for a task that was not cancelled and reported a change.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A template playlist with the same key and id as the one built in onCreate goes to the
     * manager, together with the resource arrays and file name; the key must match so isSameAs
     * still links the result to the service's playlist. The manager saves after expanding and
     * reports PLAYLIST_EXPANDED, which hides the progress again.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio195651_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio195651/playlist_668535_617121_195651";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();

        Audio195651_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio195651_track_files);
        expandIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio195651_track_titles);
        expandIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio195651_track_descriptions);
        expandIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio195651_track_types);
        expandIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195651_playlist.json");
        expandIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /*
     * Show refresh progress
     */
    private void showRefreshProgress() {
        // The flag stays set until the refresh item exists; onCreateOptionsMenu then calls this
        // again.
        progressWhenReady = true;

        // if the menu item is not there yet, progress is shown once it is created
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
    }

    /*
     * Hide refresh progress
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared too, so a menu built later does not show progress for an expansion that ended.
        progressWhenReady = false;
    }

    /*
     * Load the saved playlist if it is not older than maxAge
     */
    private void loadPlaylist(long maxAge) {

        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to an
        // expansion.
        Intent loadIntent = new Intent("com.zennerel.instrumentalmusic.Audio195651.PlaylistManager.action.LOAD", null, this, Audio195651_PlaylistManager.class);

        loadIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195651_playlist.json");
        loadIntent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /*
     * Refresh the current playback UI with the most recent state
     */
    private void refreshPlaybackUi() {

        // The seek bar is looked up on every call. For this playlist it is enabled, its maximum is
        // the duration and its position the service position, with -1 shown as 0 and "0:00"; the
        // title is replaced only when the view is not cached or the status is null or the
        // placeholder.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater is posted one second later and keeps
                        // re-posting itself.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar v, int p, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(p);
                            }
                            setCurrentTime(formatTime(p));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar v) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar v) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // not the active playlist, so clear everything
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");

                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Updates position and time once a second and re-posts itself only while the service
            // is playing, so a pause or stop ends the loop until refreshPlaybackUi starts it
            // again.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekDebugEnabled();
            }
        }
    };

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so rapid mode changes replace the text instead of queueing
     * messages.
     */
    private Toast toast = null;

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a non-live item, and
     * telephony for the ringtone type; each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String typeText = getRingtoneTypeName(type);
                        String body = getString(R.string.unable_to_set_live_stream, typeText);
                        Toast.makeText(this, body, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.zennerel.instrumentalmusic.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeText = getRingtoneTypeName(type);
            String body = getString(R.string.unable_to_set_no_external_storage, typeText);
            Toast.makeText(this, body, Toast.LENGTH_LONG).show();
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

    private boolean isNewHtml(String html) {
        // A null value never counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    private String getRingtoneTypeName(int type) {
        int typeRes;
        // Only the three RingtoneManager types used in this class map to names; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeRes = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeRes);
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the tint color; SHUFFLE keeps the current drawable
     * in the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat drawable in tint, ONE_TRACK the repeat-one drawable in accent, and
     * ALL_TRACKS the repeat drawable; for ALL_TRACKS the last filter applied, the accent with
     * SRC_IN, is the one that stays.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist is reshuffled when shuffle is chosen. The service's playlist takes the
     * mode too, and is reshuffled itself only when it does not hold the same tracks as ours. The
     * mode is saved under PLAYLIST_MODE, the key getSavedShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = mode;
            // avoid shuffling the same instance twice
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // also set it on the service, so the mode switches even while playing
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // The mode is saved under REPEAT_MODE, the key getSavedRepeatMode reads, so menus and
        // icons follow it.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateModeIcons() {
        // Icons follow the saved preferences, not the playlist fields.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        updateShuffleIcon(mode);
        Playlist.RepeatMode repeat = getSavedRepeatMode();
        updateRepeatIcon(repeat);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void fillTrackInfo(AudioItem item, TrackResult info) {
        String shoutcast;
        // With a real result the title gets the stream title after a blank line, so item title
        // "Radio" and stream title "Live" give "Radio", two line separators, "Live". The stream
        // block has five lines: online or offline, current and unique listeners, peak, maximum and
        // bitrate. Artist, album and year are emptied so their sections stay hidden, and the
        // description comes from the item.
        if (info != null && info != TrackResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + newline + newline + info.getStreamTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Lookup state is cleared at once, while the dialog work is posted to the handler so it runs
     * on the handler's thread: the progress dialog is removed, the fields filled, the scroll reset
     * and the metadata dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(METADATA_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Clears the lookup state before the track info dialog is shown. */
    void resetTrackInfo() {
        currentTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /** The views of dialog 2 are filled from the fields in onPrepareDialog, which showDialog(2) runs. */
    void updateTrackInfoViews() {
    }

    /** Dialog 2 is built in onCreateDialog, so there is nothing to prepare beforehand. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Hands the new playlist to the service. When the service's playlist isEqualTo ours nothing is
     * remapped; when it is not the same list as the new one the service is left alone. Otherwise
     * the service's current index is kept if it still points to the playing item; else the playing
     * item is searched by item and then by URI. For example, a playing item now at position 5 of
     * the new list makes 5 current there.
     */
    private void setCurrentPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // keep the item the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the list shows playing
                // or paused rows correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This runs whenever a service is bound, even when it had no playlist. startIndex is
            // reset to 0 after every setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean cachedFileExists(String path) {
        // The stored path is mapped through the cache service; a null or empty path, or no cache
        // service, counts as missing.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Zeroes the seek bar and the time label without touching the total time or title.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private static boolean isUiRefreshEnabled() {
        return true;
    }

    private static boolean isSeekDebugEnabled() {
        return false;
    }

    private static boolean isTitleUpdateEnabled() {
        return true;
    }

    private static boolean isCacheDebugEnabled() {
        return false;
    }
}
