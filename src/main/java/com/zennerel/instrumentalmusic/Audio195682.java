/*
 * Runs one audio playlist screen: it obtains the playlist from resource arrays or from
 * Audio195682_PlaylistManager, lists it in a RecyclerView, and mirrors a bound AudioService in the
 * controls, seek bar and labels. Commands reach the service as startService intents; its state
 * returns through direct calls and local broadcasts handled by AudioServiceReceiver. The manager
 * reports through broadcasts caught by PlaylistManagerReceiver and hands lists over via its static
 * current playlist. CacheSyncTask reconciles the bound AudioCacheService with the playlist. A
 * row's Track info entry opens dialog 3, whose lookup fills the trackInfo fields and opens dialog
 * 2.
 */
package com.zennerel.instrumentalmusic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
 * refreshList hands this activity to AudioListAdapter for its row click and context-menu
 * callbacks, while the six control buttons report to onClick.
 */
public class Audio195682 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private static boolean firstRun = true;
    /**
     * True when the track types and files mark the playlist as expandable; the list then comes
     * from the manager's load or expand actions instead of being built from resources, is saved in
     * onStop and refreshed in onRestart. Saved as PlaylistIsExpandable.
     */
    private boolean playlistIsExpandable;
    /**
     * When set and no autoPlayTrack is given, track 0 is played once both the playlist and the
     * service are present, and the flag is cleared; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Each blink tick shows the current time label when this is true and hides it otherwise, then
     * flips it, so the label alternates while playback is paused.
     */
    private boolean blinkVisible;
    private int displayRotation;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; used once by
     * onServiceConnected or refreshList, whichever finds both playlist and service first, and then
     * reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Scroll offset of the info dialog's ScrollView: captured in onSaveInstanceState while dialog
     * 2 shows, reapplied in onPrepareDialog, and reset to 0 for each new remote result.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2. onPrepareDialog hides the heading, divider line and text view of each
     * empty or null one; an empty title instead shows track_has_no_title. All six are saved in and
     * restored from the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set by the context menu before showDialog(3), saved as
     * GettingTrackInfo, and cleared when a remote result arrives, the lookup is cancelled, an
     * asset fails to open, or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, a RemoteInfoTask, AssetInfoTask or FileInfoTask; cancelled with
     * interruption allowed when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Set before dialog 2 is shown and cleared when dialog 2 is closed with OK or cancelled;
     * onPrepareDialog fills the dialog only while it is set, and it is saved as ShowingTrackInfo.
     */
    boolean trackInfoShowing;
    /**
     * Last stream URI recorded as bad; isNewHtml makes onPrepareDialog skip the remote lookup for
     * a pending item with this URI. Declared volatile, so a write from any thread is seen by later
     * reads.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlayerType playerType;
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, even when no view was found; compared with the no_track
     * string to decide whether service text may replace or blank it, and saved as StatusText.
     */
    private String statusText;
    /**
     * One reused Toast: showToast sets new text on it and shows it again instead of creating a
     * toast per message.
     */
    private Toast toast;
    /**
     * Both colors start at the same fixed value until applyThemeColors replaces them; the accent
     * tints controls and the active indicators, the dimmed one the inactive indicators.
     */
    private int accentColor;
    private int dimmedColor;
    private int accentColorIndex;
    private AudioService audioService;
    /**
     * playerBound becomes true in onServiceConnected; bindRequested marks that bindService was
     * already called, so onStart and playTrack do not bind twice and onStop unbinds when either is
     * set.
     */
    private boolean playerBound;
    private boolean bindRequested;
    private boolean cacheBound;
    private int toolbarColor;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created and registered in onStart, unregistered and nulled in onStop, so each is registered
     * at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * startCacheSync creates a new task only when none exists or the last one has FINISHED, so at
     * most one sync runs; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * Records a refresh animation asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkHandler;
    private final Handler uiHandler;
    private Runnable progressRunnable;

    public Audio195682() {
        super();
        // -1 marks values not known yet: no display rotation read, no track to auto-play and no
        // accent color index resolved.
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.accentColorIndex = -1;
        this.toast = null;
        this.accentColor = -536870913;
        this.dimmedColor = -536870913;
        this.playerBound = false;
        this.bindRequested = false;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        // On connect the service is taken from the binder and the controls refreshed, then
        // playlists are reconciled: an empty service playlist receives ours, and one that isSameAs
        // ours replaces ours so both fields point to one object; a different one is left as is
        // unless auto-play below replaces it through playTrack. Pending auto-play runs next, and
        // the indicators are refreshed from the stored modes.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio195682.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio195682.this.playerBound = true;
                Audio195682.this.updatePlayerUi();
                // A paused session of this playlist restarts the blinking time label after the
                // controls were rebuilt.
                if (Audio195682.this.audioService != null && Audio195682.this.isPlayingThisPlaylist() && Audio195682.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio195682.this.blinkHandler != null) {
                    Audio195682.this.blinkHandler.start();
                }
                if (Audio195682.this.playlist != null && Audio195682.this.audioService != null) {
                    final Playlist playlist = Audio195682.this.audioService.getPlaylist();
                    // startIndex 0 and setAutoStart(false) accompany every handover in this
                    // connection code, as in playTrack.
                    if (playlist == null || playlist.size() == 0) {
                        Audio195682.this.audioService.setPlaylist(Audio195682.this.playlist);
                        Audio195682.this.audioService.startIndex = 0;
                        Audio195682.this.audioService.setAutoStart(false);
                    }
                    else if (Audio195682.this.playlist.isSameAs(playlist)) {
                        Audio195682.this.playlist = playlist;
                        Audio195682.this.audioService.startIndex = 0;
                        Audio195682.this.audioService.setAutoStart(false);
                        final AudioListAdapter audioListAdapter = (AudioListAdapter)Audio195682.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit AutoPlayTrack index wins over the play-from-start flag, and both
                    // are cleared after one use so a reconnect does not replay.
                    if (Audio195682.this.autoPlayTrack >= 0) {
                        Audio195682.this.playTrack(Audio195682.this.autoPlayTrack);
                        Audio195682.this.autoPlayTrack = -1;
                        Audio195682.this.autoPlayPending = false;
                    }
                    else if (Audio195682.this.autoPlayPending) {
                        Audio195682.this.playTrack(0);
                        Audio195682.this.autoPlayPending = false;
                    }
                }
                Audio195682.this.updateShuffleIndicator(Audio195682.this.getShuffleMode());
                Audio195682.this.updateRepeatIndicator(Audio195682.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio195682.this.playerBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The service first gets audio_cache.dat as its current file and this screen's
                // Audio195682_cache.dat through mergeCache. The sync starts here because
                // startCacheSync does nothing while audioCacheService is null, so a call from
                // refreshList before this point has no effect.
                Audio195682.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio195682.this.cacheBound = true;
                Audio195682.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio195682.this.audioCacheService.mergeCache("Audio195682_cache.dat");
                Audio195682.this.startCacheSync();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio195682.this.cacheBound = false;
            }
        };
        // The runnable given to BlinkTimer shows the time label when blinkVisible is true and
        // hides it otherwise, then flips the flag, so each tick alternates the label; it does
        // nothing before the label is looked up.
        this.blinkHandler = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio195682.this.timeCurrentView != null) {
                    Audio195682.this.timeCurrentView.setVisibility(Audio195682.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio195682.this.blinkVisible = !Audio195682.this.blinkVisible;
                }
            }
        });
        // Refreshes the seek bar and current time from the service once, showing 0:00 for a
        // position of -1, then reposts itself on the seek bar after 1000 ms while the service
        // reports playing. updatePlayerUi starts the chain; it ends by itself at the first tick
        // that finds playback stopped or the seek bar gone.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio195682.this.audioService != null && Audio195682.this.seekBar != null) {
                    final int position = Audio195682.this.audioService.getPosition();
                    if (position != -1) {
                        Audio195682.this.seekBar.setProgress(position);
                        Audio195682.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio195682.this.seekBar.setProgress(position);
                        Audio195682.this.setCurrentTimeText("0:00");
                    }
                    if (Audio195682.this.audioService.isPlaying()) {
                        Audio195682.this.seekBar.postDelayed(Audio195682.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Adds a single Track info entry in group 6 whose item id is the row position;
     * onContextItemSelected uses both to find the item again. No playlist or an invalid position
     * adds nothing, and a null item gets only the generic header.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
    }
    
    /**
     * Selects the index in the local playlist, then, when the adapter has an item there and the
     * service is known, hands the playlist to the service and sends a play intent with the index.
     * Nulling trackTitleView makes the next updatePlayerUi take the service's now-playing title.
     * An unbound service is bound with the same intent; a bound one just refreshes the controls.
     * With audioService null only the selection changes.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        final AudioItem currentItem = adapter != null ? adapter.getItem(currentIndex) : null;
        if (currentItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", currentIndex);
                this.startService(intent);
                this.trackTitleView = null;
                if (!this.playerBound) {
                    this.bindRequested = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    this.updatePlayerUi();
                }
            }
        }
    }
    
    /**
     * Sends LOAD for the saved JSON playlist with maxAge as MAX_AGE_MILLISECS: 0 from onCreate
     * while track info is involved, otherwise 86400000 ms, which is 24 hours. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.zennerel.instrumentalmusic.Audio195682.PlaylistManager.action.LOAD", null, this, Audio195682_PlaylistManager.class);
        intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195682_playlist.json");
        intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    
    /**
     * Clears the pending lookup at once and posts the switch from dialog 3 to dialog 2 to
     * uiHandler, which was created with the activity and so runs the work on the main thread,
     * whether this is called from a lookup callback or from onPrepareDialog.
     */
    void handleTrackResult(final AudioItem audioItem, final TrackResult trackResult) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio195682.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // A null or empty() result gives dialog 2 with the item's title and no
                    // Shoutcast section. Otherwise a non-empty stream title is appended after a
                    // blank line, e.g. title Jazz Stream and stream title Artist - Song give Jazz
                    // Stream, two separators, then Artist - Song, and the Shoutcast text lists
                    // status, current and unique listeners, peak, maximum and bitrate on five
                    // lines.
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (trackResult.getStreamTitle().length() > 0) {
                            Audio195682.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackResult.getStreamTitle();
                        }
                        else {
                            Audio195682.this.trackInfoTitle = audioItem.title;
                        }
                        String string;
                        // online is an int; any non-zero value counts as online.
                        if (trackResult.online != 0) {
                            string = Audio195682.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            string = Audio195682.this.getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = string + lineSeparator + Audio195682.this.getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator + Audio195682.this.getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator + Audio195682.this.getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator + Audio195682.this.getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }
                    else {
                        Audio195682.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    Audio195682.this.trackInfoShoutcast = trackInfoShoutcast;
                    Audio195682.this.trackInfoArtist = "";
                    Audio195682.this.trackInfoAlbum = "";
                    Audio195682.this.trackInfoYear = "";
                    Audio195682.this.trackInfoDescription = audioItem.description;
                    // Each new result starts the description at the top, and trackInfoShowing must
                    // be true before showDialog(2) because onPrepareDialog fills the views only
                    // while it is set.
                    Audio195682.this.trackInfoScrollY = 0;
                    Audio195682.this.trackInfoShowing = true;
                    Audio195682.this.showDialog(2);
                    Audio195682.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }
    
    /** Clears the lookup state before the track info dialog is shown. */
    void clearTrackInfo() {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        this.trackInfoScrollY = 0;
    }
    
    /** The views of dialog 2 are filled from the fields in onPrepareDialog, which showDialog(2) runs. */
    void updateDialogTextFromTrackInfo() {
    }
    
    /** Dialog 2 is built in onCreateDialog, so there is nothing to prepare beforehand. */
    void gotTrackInfo() {
    }
    
    /**
     * SEQUENTIAL sets the shuffle icon with the dimmed tint; SHUFFLE keeps whatever icon is set
     * and takes the accent tint; any other value gets the dimmed shuffle icon.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.dimmedColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to the screen's playlist and to the service's one, which may be another
     * object. Ours is reshuffled on every switch to SHUFFLE; the service's is reshuffled only when
     * hasSameTracks says it differs from ours. The indicator follows, the choice is stored as
     * PLAYLIST_MODE, which getShuffleMode reads first, and a non-empty message is toasted.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean b;
                if (this.playlist != null) {
                    b = playlist.hasSameTracks(this.playlist);
                }
                else {
                    b = false;
                }
                if (!b) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat
     * icon, both with the accent tint set last; any other value falls back to the dimmed repeat
     * icon.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.dimmedColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The mode goes to the service through setRepeatMode and to our playlist directly, then is
     * stored as REPEAT_MODE; unlike shuffle, no playlist order changes. A non-empty message is
     * toasted.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Starts bringing the cache records in line with the playlist once both the cache service and
     * the playlist are there.
     */
    private void startCacheSync() {
        if (this.audioCacheService != null && this.playlist != null && (this.cacheSyncTask == null || this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and services through outerActivity, so it is set before
            // execute.
            this.cacheSyncTask.outerActivity = this;
            this.cacheSyncTask.execute();
        }
    }
    
    /**
     * Exactly one of play and pause is visible: pause only when the argument is true and the
     * service holds this screen's playlist, so playback from another screen shows play here.
     * Buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * False for a missing cache service or a null or empty name; otherwise tests whether a file
     * exists at the path the service builds for that name.
     */
    private boolean cachedFileExists(final String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getCachePath(filename)).exists();
    }
    
    /**
     * True when the URI differs from lastBadHtml, so only the most recently recorded bad stream is
     * skipped; a null URI is never new.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    // Hands the given playlist to the service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service list isEqualTo this.playlist, which the receivers have already
                // set to the new list, the new list only inherits the playback state. Otherwise a
                // service list that isSameAs the new one has its playing track found in the new
                // list: by the service's index when that item matches getCurrentItem, else by
                // item, then by URI; an unrelated service list makes the method return without
                // touching the service.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state keeps the new list's state matching the
                // player's, which savePlaybackState later stores.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * An argument of -1 selects the toolbar theme's primary color, leaving the accent unchanged
     * when the theme attribute does not resolve; any other value becomes the accent. The dimmed
     * color equals the accent unless the theme yields a secondary color for it. Controls and
     * labels then get the accent, the shuffle and repeat indicators the dimmed color until their
     * update methods tint them by mode.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            final int resolveThemeAttr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resolveThemeAttr != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyleResource(this, resolveThemeAttr));
                this.accentColor = accentColor;
            }
        }
        else {
            this.accentColor = accentColor;
        }
        this.dimmedColor = this.accentColor;
        final int resolveThemeAttr2 = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resolveThemeAttr2 != 0) {
            this.dimmedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyleResource(this, resolveThemeAttr2), this.accentColor);
        }
        final ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        final TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        final ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }
    
    /**
     * Null or empty messages are dropped, which keeps mode changes from the options menu, called
     * with null, silent.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * Forcing the label visible after stopping means a tick that last hid it cannot leave the time
     * invisible; before the label is looked up nothing happens.
     */
    private void stopBlinking() {
        if (this.blinkHandler != null && this.timeCurrentView != null) {
            this.blinkHandler.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Requires a service and a playlist that isSameAs the service's; seeking, prev and next, the
     * pause button and every service broadcast act only while this holds.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    private void setCurrentTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }
    
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Modes live in this named preference file, separate from the activity's own getPreferences
     * file that holds list position and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.zennerel.instrumentalmusic.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is, as listIndex for refreshList to
     * scroll back to, plus the playlist's state name and current index; runs in onPause and before
     * a refresh expands the list.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Stored preferences win, with SEQUENTIAL as default when nothing is stored; playlist, service
     * and finally SEQUENTIAL are tried only when the preferences object is null. A stored name
     * that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        Playlist.ShuffleMode valueOf;
        if (audioPreferences != null) {
            valueOf = Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            valueOf = null;
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                valueOf = this.audioService.getShuffleMode();
            }
            else {
                valueOf = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return valueOf;
    }
    
    /**
     * Same order as getShuffleMode: REPEAT_MODE from preferences with OFF as default, then
     * playlist, service and OFF when no preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        Playlist.RepeatMode valueOf;
        if (audioPreferences != null) {
            valueOf = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            valueOf = null;
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                valueOf = this.audioService.getRepeatMode();
            }
            else {
                valueOf = Playlist.RepeatMode.OFF;
            }
        }
        return valueOf;
    }
    
    /**
     * Publishes a playlist built with this screen's key, modes and class-name id through
     * setCurrentPlaylist, then sends EXPAND with the four track arrays, the JSON file name and
     * SAVE_AFTER_EXPANDING. PlaylistManagerReceiver adopts the result on PLAYLIST_EXPANDED and
     * stops the refresh animation started here, as does an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.zennerel.instrumentalmusic.Audio195682.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio195682_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio195682/playlist_668535_617121_195682";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio195682_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio195682_track_files);
        intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio195682_track_titles);
        intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio195682_track_descriptions);
        intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio195682_track_types);
        intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195682_playlist.json");
        intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, starts a cache sync
     * and scrolls to the saved listIndex. With playlist and service present it then handles
     * auto-play: the track plays only when isActive() holds or the service is paused on a
     * different playlist, so a paused session of this list is not restarted; the requests are
     * cleared either way. Without a service they wait for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio195682));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        this.startCacheSync();
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isActive() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean matches2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isActive() || (this.audioService.isPaused() && !matches2)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }
    
    /**
     * With the menu item present the action view expands now and no request is kept; otherwise
     * refreshAnimating records it for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean refreshAnimating;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
        this.refreshAnimating = refreshAnimating;
    }
    
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }
    
    /**
     * Rebuilds the controls from the service. When it holds this playlist and has a track, the
     * seek bar's max becomes the duration, both labels are filled with 0:00 for -1, and the
     * progress runnable starts while playing. The title is taken from the service only when no
     * title view is cached or the status is null or no_track, so titles set by broadcasts survive.
     * Otherwise the seek bar is disabled, everything reads 0:00 and no_track, blinking stops and
     * the rows redraw.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String format;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        format = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        format = "0:00";
                    }
                    this.setCurrentTimeText(format);
                    final int duration = this.audioService.getDuration();
                    String format2;
                    if (duration != -1) {
                        format2 = TimeFormatter.format(duration);
                    }
                    else {
                        format2 = "0:00";
                    }
                    this.setTotalTimeText(format2);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing; the time label
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio195682.this.audioService != null) {
                            if (Audio195682.this.isPlayingThisPlaylist()) {
                                Audio195682.this.audioService.seekTo(progress);
                            }
                            Audio195682.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The play and pause buttons follow the service's playing flag, with
                // isPlayingThisPlaylist checked again inside updatePlayPauseButtons.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * The playlist is published through setCurrentPlaylist before SAVE is sent, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.zennerel.instrumentalmusic.Audio195682.PlaylistManager.action.SAVE", null, this, Audio195682_PlaylistManager.class);
        intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195682_playlist.json");
        Audio195682_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * statusText is kept even when no view exists yet, so it can be saved in the bundle and
     * compared with no_track later.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio195682_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Sets up the controls and list, restores track-info and refresh state from the bundle, then
     * chooses how to get the playlist depending on whether the manager is already loading. Theme
     * colors are applied last, with the theme default until a toolbar swatch arrives.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio195682_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of overriding it.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColorIndex == -1) {
            this.accentColorIndex = AccentColors.resolve(this);
        }
        // Combines the saved ShowingTrackInfo flag with a lookup still pending; either makes
        // loadPlaylist below pass a max age of 0 instead of one day.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = showingTrackInfo;
            // The key is LastBad7Html both here and in onSaveInstanceState; changing one side
            // alone loses the value.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // Auto-play comes only from a fresh launch; after recreation the bundle path runs and
        // autoPlayTrack stays -1.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // With the manager idle, an expandable playlist is loaded from its JSON file and gets the
        // refresh action, while any other is built straight from the resource arrays and shown at
        // once. With the manager already loading, the list arrives by broadcast; a first start
        // only recomputes the flags, and an expansion in progress resumes the refresh animation.
        if (!Audio195682_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio195682_track_types, R.array.Audio195682_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist((this.trackInfoShowing || showingTrackInfo) ? 0L : 86400000L);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio195682/playlist_668535_617121_195682";
                // The same key, modes and class-name id as in expandPlaylist are used, but the
                // four track arrays go to the builder instead of to the manager.
                final Playlist.PlaylistExpander withResources = playlistExpander.withResources(this, R.array.Audio195682_track_files, R.array.Audio195682_track_titles, R.array.Audio195682_track_descriptions, R.array.Audio195682_track_types);
                withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.id = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                final boolean expandable = Playlist.isExpandable(this, R.array.Audio195682_track_types, R.array.Audio195682_track_files);
                this.playlistIsExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Audio195682_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }
    
    /**
     * Dialog 3 is the track-info progress dialog; cancelling it cancels the running task. Dialog 2
     * is the track-info view; closing it either way clears trackInfoShowing.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task and drops pendingTrackItem; when
                // no task is running nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio195682.this.pendingTask != null) {
                            Audio195682.this.pendingTask.cancel(true);
                            Audio195682.this.pendingTask = null;
                            Audio195682.this.pendingTrackItem = null;
                            Audio195682.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio195682.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio195682.this.trackInfoShowing = false;
                    }
                }).create();
            }
        }
    }
    
    /**
     * Runs before every display of a managed dialog. For 2 it fills each section from the fields;
     * for 3 it starts the lookup that fits the pending item: remote for live sources, an asset or
     * file task otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.trackInfoShowing && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    CharSequence text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; it
                        // restores trackInfoScrollY, 0 for a fresh result or the captured offset
                        // after recreation. It only runs when a description is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio195682.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Read into a local so the failure path below can clear the field while still handing
            // the item to the fallback runnable.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                // A live item whose URI matches lastBadHtml skips the network and goes straight to
                // handleTrackResult with an empty result, so dialog 2 shows only title and
                // description.
                if (pendingTrackItem.source.isLive()) {
                    if (this.isNewHtml(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio195682_TrackResultCallback(this, pendingTrackItem));
                        this.pendingTask = remoteTask;
                        remoteTask.execute(pendingTrackItem.uri);
                        return;
                    }
                    this.handleTrackResult(pendingTrackItem, TrackResult.empty());
                    return;
                }
                this.pendingTrackItem = pendingTrackItem;
                final InfoCallback fileInfoListener = new Audio195682_TrackInfoCallback(this, pendingTrackItem);
                // Asset paths are prefixed by the playlist folder when it is set and non-empty,
                // e.g. folder music and uri a.mp3 open music/a.mp3. If openFd throws IOException
                // the pending state is cleared and the fallback runnable posted instead of running
                // the task.
                if (pendingTrackItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                    this.pendingTask = assetInfoTask;
                    try {
                        final String url = pendingTrackItem.uri;
                        final String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        final String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
                        assetInfoTask.execute(this.getAssets().openFd(path));
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio195682_TrackInfoFallbackRunnable(this, pendingTrackItem));
                        }
                        return;
                    }
                }
                // Every other non-live item passes its uri to FileInfoTask, reporting to the same
                // Audio195682_TrackInfoCallback.
                final FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener);
                this.pendingTask = fileInfoTask;
                fileInfoTask.execute(pendingTrackItem.uri);
                return;
            }
            // No item is pending, for example after the state was cleared, so the progress dialog
            // is dismissed and the error toast shown.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio195682_TrackInfoErrorRunnable(this));
            }
        }
    }
    
    /**
     * The share item is always removed; refresh stays only while needRefreshAction is set, and a
     * refresh asked for earlier now starts its animation since the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        menu.removeItem(R.id.share);
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Refresh saves the list position first so refreshList can scroll back after the expanded list
     * arrives. Repeat items act only with a playlist; whatever is not marked handled goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    /**
     * Group 6 carries the row position as item id, as set in onCreateTrackContextMenu. The item
     * becomes pendingTrackItem and showDialog(3) leads to onPrepareDialog, which starts the
     * lookup; an item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.source.isLive();
                        this.pendingTrackItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }
    
    /**
     * Saves list position and playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Play always hands this screen's playlist to the service and plays its current index, 0
     * without a playlist, with player type 0. Pause and stop need only a service. Prev and next go
     * to the service only while it plays this list; otherwise they move the local selection and
     * redraw the rows, or toast an error without a playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int currentIndex;
                        if (this.playlist != null) {
                            currentIndex = this.playlist.getCurrentIndex();
                        }
                        else {
                            currentIndex = 0;
                        }
                        intent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    break;
                }
                case R.id.prev: {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    break;
                }
                case R.id.next: {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                        return;
                    }
                    break;
                }
                // Toggles on the stored mode, so any stored value other than SEQUENTIAL switches
                // to SEQUENTIAL.
                case R.id.indicator_shuffle: {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting a message at
                    // each step.
                    switch (this.getRepeatMode()) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        default: {
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * For expandable lists the manager's saved status decides the refresh on return: EXPANDED runs
     * the expansion again, SAVED reloads with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audio195682_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Checks the submenu entries that match the stored modes, so the menu follows the preferences,
     * with repeat defaulting to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        final MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            final SubMenu subMenu2 = item2.getSubMenu();
            if (subMenu2 != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item3 = subMenu2.findItem(checkedId);
                if (item3 != null) {
                    item3.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The scroll offset is read live only while dialog 2 is showing and its ScrollView exists;
     * otherwise TrackInfoScrollY is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds the player once per start cycle, guarded by playerBound and bindRequested; the cache
     * service is bound on each start and unbound in onStop. Receivers for service and manager
     * broadcasts are registered, then the controls are refreshed from whatever service reference
     * is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.playerBound && !this.bindRequested) {
            this.bindRequested = true;
            // Binding without startService means BIND_AUTO_CREATE creates the service only for the
            // binding; a later play intent from playTrack or onClick starts it.
            final Intent intent = new Intent("com.zennerel.instrumentalmusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent("com.zennerel.instrumentalmusic.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zennerel.instrumentalmusic.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zennerel.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zennerel.instrumentalmusic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zennerel.instrumentalmusic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zennerel.instrumentalmusic.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.zennerel.instrumentalmusic.Audio195682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.zennerel.instrumentalmusic.Audio195682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.zennerel.instrumentalmusic.Audio195682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.zennerel.instrumentalmusic.Audio195682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.zennerel.instrumentalmusic.Audio195682.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updatePlayerUi();
    }
    
    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * sync, unbinds both services, unregisters both receivers and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        this.stopBlinking();
        if (this.playlistIsExpandable && !Audio195682_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbound unconditionally because onStart always binds the cache service.
        this.unbindService(this.cacheConnection);
        if (this.playerBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.playerBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Nulled so the next start looks them up again; a null trackTitleView also lets
        // updatePlayerUi take the service's title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * A background of -1 leaves the controls' background unchanged; the foreground goes to
     * applyThemeColors, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int background, final int foreground) {
        if (background != -1) {
            this.toolbarColor = background;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foreground);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return Audio195682.navigationHelper.isParentReachable(this, "material");
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels a running lookup and drops the lookup item and service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Reconciles AudioCacheService records with the playlist off the main thread and returns
     * whether any record changed, which makes onPostExecute redraw the rows. Cached flags are
     * cleared when caching is off or the file is gone, DOWNLOADED records are marked cached or
     * reset to NONE, queued tracks download when allowed, and with a service the current track's
     * record follows the player. The loops stop early once the task is cancelled, e.g. by onStop.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio195682 outerActivity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.outerActivity.playlist;
            boolean changed = false;
            if (playlist != null && this.outerActivity.audioCacheService != null) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isDownloadAllowed();
                if (this.outerActivity.audioService != null) {
                    // With another list playing, currentItem is AudioItem.empty(), and every use
                    // of isCurrent below is also guarded by playingThis.
                    final boolean playingThis = this.outerActivity.playlist.isSameAs(this.outerActivity.audioService.getPlaylist());
                    final AudioItem currentItem = playingThis ? this.outerActivity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.outerActivity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = this.outerActivity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        final String url = audioItem.uri;
                        final boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (this.outerActivity.audioCacheService.isTracked(url)) {
                            final CacheItem cacheItem = this.outerActivity.audioCacheService.getCacheItem(url);
                            // A record marked cached stays so only if caching is enabled and its
                            // file exists, otherwise the flag is cleared; a DOWNLOADED record not
                            // marked yet is marked cached or reset to NONE by the same test.
                            if (cacheItem.inCache) {
                                if (!(keepCached && this.outerActivity.cachedFileExists(cacheItem.filePath))) {
                                    this.outerActivity.audioCacheService.setInCache(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && this.outerActivity.cachedFileExists(cacheItem.filePath)) {
                                    this.outerActivity.audioCacheService.setInCache(url, true);
                                } else {
                                    this.outerActivity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Queued tracks are downloaded only when downloads are allowed and the
                            // item is downloadable and not live; a record left PLAYING or
                            // STREAMING for any track other than this list's current one becomes
                            // STOPPED.
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                    this.outerActivity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                this.outerActivity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the player even when its URI is
                        // untracked: STREAMING or PLAYING while playing, PAUSED while paused; in
                        // any other state it is left alone.
                        if (playingThis && isCurrent) {
                            final CacheItem.CacheState newState;
                            if (this.outerActivity.audioService.isPlaying()) {
                                newState = this.outerActivity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!this.outerActivity.audioService.isPaused()) continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            this.outerActivity.audioCacheService.setStatus(url, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player only the cache flags are reconciled, with the same rules as
                    // above; playing states are left as they are.
                    final int size = this.outerActivity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = this.outerActivity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        final String url = audioItem.uri;
                        if (!this.outerActivity.audioCacheService.isTracked(url)) continue;
                        final CacheItem cacheItem = this.outerActivity.audioCacheService.getCacheItem(url);
                        if (cacheItem.inCache) {
                            if (keepCached && this.outerActivity.cachedFileExists(cacheItem.filePath)) continue;
                            this.outerActivity.audioCacheService.setInCache(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (keepCached && this.outerActivity.cachedFileExists(cacheItem.filePath)) {
                                this.outerActivity.audioCacheService.setInCache(url, true);
                            } else {
                                this.outerActivity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (this.outerActivity.playlist != null) {
                final AudioCacheService service = this.outerActivity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for an uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.outerActivity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.outerActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this screen's list, so another
     * screen's playback never changes these controls. STATE_CHANGED updates buttons, blinking and
     * seek bar per state, then redraws the rows; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message as title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio195682.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zennerel.instrumentalmusic.broadcast.STATE_CHANGED".equals(action)) {
                final String string = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.STATE");
                intent.getIntExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(string)) {
                    case Preparing: {
                        if (Audio195682.this.audioService != null) {
                            Audio195682.this.setTrackTitle(Audio195682.this.audioService.getNowPlayingText());
                        }
                        Audio195682.this.updatePlayPauseButtons(true);
                        Audio195682.this.stopBlinking();
                        if (Audio195682.this.seekBar != null) {
                            Audio195682.this.seekBar.setProgress(0);
                        }
                        Audio195682.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Audio195682.this.updatePlayerUi();
                        Audio195682.this.updatePlayPauseButtons(true);
                        Audio195682.this.stopBlinking();
                        break;
                    }
                    // Pausing blinks the time label until a preparing, playing or stopped state
                    // calls stopBlinking.
                    case Paused: {
                        Audio195682.this.updatePlayPauseButtons(false);
                        if (Audio195682.this.blinkHandler != null) {
                            Audio195682.this.blinkHandler.start();
                            break;
                        }
                        break;
                    }
                    case Stopped: {
                        if (Audio195682.this.seekBar == null) {
                            Audio195682.this.seekBar = (SeekBar)Audio195682.this.findViewById(R.id.seekbar);
                        }
                        if (Audio195682.this.seekBar != null) {
                            Audio195682.this.seekBar.setProgress(0);
                        }
                        Audio195682.this.setCurrentTimeText("0:00");
                        Audio195682.this.updatePlayPauseButtons(false);
                        Audio195682.this.stopBlinking();
                        // After a stop a real title is blanked, while the no_track text is kept.
                        if (Audio195682.this.statusText != null && !Audio195682.this.statusText.equals(Audio195682.this.getString(R.string.no_track))) {
                            Audio195682.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after any state change, including states that fell to the
                // default case.
                final RecyclerView.Adapter adapter = Audio195682.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zennerel.instrumentalmusic.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra gives 0, which resets the bar to the start.
                if (Audio195682.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.zennerel.instrumentalmusic.extra.SEEK_POSITION", 0);
                    Audio195682.this.seekBar.setProgress(intExtra);
                    Audio195682.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
            }
            else {
                if ("com.zennerel.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; non-empty text is blanked when the service is
                    // stopped and a real title is shown, matching the Stopped handling.
                    if (text != null && text.length() != 0) {
                        if (Audio195682.this.audioService != null && Audio195682.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio195682.this.statusText != null && !Audio195682.this.statusText.equals(Audio195682.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = Audio195682.this.getString(R.string.no_track);
                    }
                    Audio195682.this.setTrackTitle(text);
                    return;
                }
                if ("com.zennerel.instrumentalmusic.broadcast.TRACK_CHANGED".equals(action)) {}
                else if ("com.zennerel.instrumentalmusic.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        Audio195682.this.setTrackTitle(stringExtra);
                    }
                }
            }
        }
    }

    /**
     * Adopts the manager's finished list from getCurrentPlaylist. LOADED and EXPANDED both apply
     * the stored modes, sync it into the service, refresh the list and indicators, and set it on
     * the service when the service had no playlist or one matching our old list; LOADED also saves
     * it and rebuilds the controls, EXPANDED stops the refresh animation. NOT_LOADED falls back to
     * expandPlaylist, and ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zennerel.instrumentalmusic.Audio195682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // updateService is decided before this.playlist is replaced, so the comparison is
                // against the list shown until now.
                if (Audio195682.this.audioService == null || (Audio195682.this.audioService.getPlaylist() != null && !Audio195682.this.audioService.getPlaylist().isSameAs(Audio195682.this.playlist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio195682.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio195682.this.getShuffleMode();
                final Playlist currentPlaylist = Audio195682_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio195682.this.playlist = currentPlaylist;
                    Audio195682.this.playlist.repeatMode = repeatMode;
                    Audio195682.this.playlist.shuffleMode = shuffleMode;
                    Audio195682.this.syncServicePlaylist(Audio195682.this.playlist);
                    Audio195682.this.refreshList();
                    Audio195682.this.updateShuffleIndicator(Audio195682.this.getShuffleMode());
                    Audio195682.this.updateRepeatIndicator(Audio195682.this.getRepeatMode());
                    // Sends the adopted list, with the modes just applied, back to the manager
                    // under SAVE.
                    Audio195682.this.savePlaylist();
                    if (updateService) {
                        Audio195682.this.audioService.setPlaylist(Audio195682.this.playlist);
                        Audio195682.this.audioService.startIndex = 0;
                    }
                    Audio195682.this.updatePlayerUi();
                    // As in onServiceConnected, a paused session of this list restarts the
                    // blinking label.
                    if (Audio195682.this.audioService != null && Audio195682.this.isPlayingThisPlaylist() && Audio195682.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio195682.this.blinkHandler != null) {
                        Audio195682.this.blinkHandler.start();
                    }
                }
                return;
            }
            if ("com.zennerel.instrumentalmusic.Audio195682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio195682.this.expandPlaylist();
                return;
            }
            if ("com.zennerel.instrumentalmusic.Audio195682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio195682.this.audioService == null || (Audio195682.this.audioService.getPlaylist() != null && !Audio195682.this.audioService.getPlaylist().isSameAs(Audio195682.this.playlist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio195682.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio195682.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio195682_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio195682.this.playlist = currentPlaylist2;
                    Audio195682.this.playlist.repeatMode = repeatMode2;
                    Audio195682.this.playlist.shuffleMode = shuffleMode2;
                    Audio195682.this.syncServicePlaylist(Audio195682.this.playlist);
                    Audio195682.this.refreshList();
                    Audio195682.this.updateShuffleIndicator(Audio195682.this.getShuffleMode());
                    Audio195682.this.updateRepeatIndicator(Audio195682.this.getRepeatMode());
                    if (updateService) {
                        Audio195682.this.audioService.setPlaylist(Audio195682.this.playlist);
                        Audio195682.this.audioService.startIndex = 0;
                    }
                }
                Audio195682.this.stopRefreshAnimation();
                return;
            }
            if ("com.zennerel.instrumentalmusic.Audio195682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.zennerel.instrumentalmusic.Audio195682.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // A STATUS value that is not a PlaylistStatus name makes valueOf throw; only
                    // ERROR_EXPANDING has an effect.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio195682.this.stopRefreshAnimation();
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
}
