/*
 * Runs the screen for one playlist: it builds the list from resource arrays or gets it from
 * Audio195660_PlaylistManager through start intents and local broadcasts, and it controls playback
 * by sending action intents to the bound AudioService. onStart binds the audio and cache services
 * and registers two receivers, and onStop undoes each of these steps. The service connection and
 * the broadcasts push service state into the seek bar, buttons and title. The playlist,
 * audioService and the trackInfo fields are shared by the dialogs, the receivers and a background
 * cache sync. Track details flow from the context menu through dialog 3 and a lookup task into
 * dialog 2.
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
import android.content.res.AssetFileDescriptor;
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

import com.zennerel.instrumentalmusic.AudioService.PlaybackState;
import com.zennerel.instrumentalmusic.CacheItem.CacheState;
import com.zennerel.instrumentalmusic.Playlist.AdvanceReason;
import com.zennerel.instrumentalmusic.Playlist.LoadMode;
import com.zennerel.instrumentalmusic.Playlist.RepeatMode;
import com.zennerel.instrumentalmusic.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the tracks of one playlist, drives the bound AudioService through
 * start-service intents and mirrors its state in the player controls. It also describes a track
 * in an information dialog.
 */
public class Audio195660 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    
	/**
	 * Static, so all instances share it; it is only asked whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while the options menu keeps it, otherwise null; showRefreshProgress
     * can expand its action view only while it is set.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was requested before refreshItem existed; onCreateOptionsMenu shows it
     * then, and the flag survives recreation through the saved state.
     */
    private boolean refreshProgress;
    /**
     * Whether the options menu keeps the refresh item; it is true for an expandable playlist.
     */
    private boolean needRefresh;
    
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
    private int toolbarColor;
    int accentColor = -1;
    
	/**
	 * The current playlist. It comes from onCreate or the manager's broadcasts, and it may be
	 * swapped for the service's own instance in onServiceConnected.
	 */
	private Playlist playlist;
    
    /** Text last shown as the track title in the player controls. */
    private String statusText;
    
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    
	private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
	
    private Toast toast = null;
    
	/**
	 * Tints for the controls: active for play, pause, skip, title and times; inactive for shuffle
	 * and repeat in their off state. applyTheme replaces both values.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * True while dialog 2 is meant to be open. Its OK and cancel handlers clear it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog text. onPrepareDialog reapplies it, onSaveInstanceState
     * takes it from the live scroll view, and a new lookup resets it to 0.
     */
    int infoScrollY;
    
    /**
     * Texts for dialog 2. A lookup callback or fallback fills each one before showDialog(2), and a
     * null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	
    /**
     * Root of dialog 2's content. It is inflated in onCreateDialog and searched in onPrepareDialog
     * and onSaveInstanceState.
     */
    private View infoView;
    
    /**
     * The item whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * hasNewHtml compares a track URI with this text; on a match the remote lookup is skipped and
     * an empty result is shown.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup task. It is cancelled when the spinner is cancelled, in
     * killTrackInfoAsyncTask and in onDestroy.
     */
    TrackInfoTask pendingTask;
    
	/**
	 * serviceBound is set by the connection callback. bindRequested marks a bind already sent, so
	 * onStart does not bind twice and onStop unbinds even before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
    
    private AudioService audioService;
    
	private boolean cacheBound;
    
    private AudioCacheService audioCacheService;

    private CacheHolder cacheRequest;
    
    /**
     * The background cache sync. startCacheSync replaces it only after it has finished, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;
    
    // Keeps track of the display orientation
    private int screenRotation = -1;
    
	// Set when a non-configuration instance is retained, cleared on pause.
	private boolean retainedConfig;

    /**
     * Whether the playlist is produced by the playlist manager. It is saved across recreation and
     * checked by onRestart and onStop before reloading or saving.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. refreshList or
     * onServiceConnected consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Next visibility for the blinking time view; each tick of progressBlinker flips it.
     */
    private boolean titleBlinkVisible = false;
	
    /**
     * A Handler made with no arguments is bound to the looper of the thread that creates the
     * activity, so runnables posted to it may touch views.
     */
    private final Handler handler = new Handler();
    
    /*
     * Context menu group for the track info item. It uses the track index as menu item id.
     */
    protected static final int GROUP_TRACK_INFO = 6;
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio195660_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Returns the usual event name for this activity.
     */
    private static String buildEventName() {
    	// Always yields "audio_event".
    	return "Audio".toLowerCase() + "_event";
    }
    
	/**
	 * Asks the playlist manager to load the playlist from its file.
	 *
	 * @param maxAge maximum age for the playlist data in milliseconds
	 */
	private void loadPlaylistFile(long maxAge) {
	    // The answer comes back as a broadcast to PlaylistManagerReceiver: PLAYLIST_LOADED
	    // installs the list, and PLAYLIST_NOT_LOADED starts an expansion.
	    final Intent intent = new Intent("com.zennerel.instrumentalmusic.Audio195660.PlaylistManager.action.LOAD", null, this, Audio195660_PlaylistManager.class);
	    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195660_playlist.json");
	    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	    startService(intent);
	}
    
    private void showToast(String text) {
        // Null or empty text shows nothing. One Toast is created on first use and reused, with its
        // text replaced for each message.
        if(text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if(toast != null) {                
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
	 * Changes the control colors to match the given color.
	 * 
     * @param color color to use, -1 to take it from the toolbar theme
     */
    private void applyTheme(int color) {
        // With -1, the primary color of the toolbar style is used. If no toolbar theme resolves,
        // activeColor keeps its previous value, which is 0xDFFFFFFF at first.
        if (color == -1) 
        {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getStyleResource(this, toolbarTheme));
                activeColor = color;
            }
        } 
        else 
        {
            activeColor = color;
        }
        
        // For the toolbar theme use the inactive icon color of the toolbar if available.
        inactiveColor = activeColor;
        
        // The theme is resolved again here because the first lookup runs only when color is -1.
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
                inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyleResource(this, toolbarTheme), activeColor);
        }

        // Play, pause, prev, next, title and both time views take the active color. Shuffle and
        // repeat start with the inactive one, and updateShuffleIcon and updateRepeatIcon later
        // recolor them by mode.
        ImageView imageView = findViewById(R.id.play);
        
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = findViewById(R.id.pause);
        
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = findViewById(R.id.track_title);
        
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        
        textView = findViewById(R.id.time_current);
        
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        
        imageView = findViewById(R.id.prev);
        
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = findViewById(R.id.next);
        
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = findViewById(R.id.indicator_shuffle);
        
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = findViewById(R.id.indicator_repeat);
        
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = findViewById(R.id.time_total);
        
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
    
    /**
     * Displays {@code time} in the UI.
     *
     * @param time time to display
     */
    private void setTotalTime(String time) {
        // The view is looked up on first use and cached; if it is missing, the call does nothing.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, because updatePlayerUi and the
        // service receiver compare it with the no-track string.
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    private void setCurrentTime(String time) {
        // progressBlinker and startBlinking act only after this lookup has cached the view.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    /**
     * Changes the background of the music controls to the toolbar color and
     * applies the given accent color to the controls.
     *
     * @param toolbarSwatchColor color of the toolbar, -1 if not known
     * @param accentColor color for the controls
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColor) {
        final LinearLayout layout;
        
        // -1 leaves the control background unchanged. The accentColor parameter, not the field of
        // the same name, is passed to applyTheme.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;

            layout = findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        
        applyTheme(accentColor);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the list of parent activity class names from the resources.
     *
     * @return names of parent activity classes
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
	@Override
	public void onClick(View v) {
		// Dispatches on the view id. Play, pause and stop need a service reference and do nothing
		// before the first connection.
		if(v != null) {
		    final int id = v.getId();
	    
			if(id == R.id.play) {
    		    if (audioService != null) {
    		        // The service gets the playlist object directly. The play intent then carries
    		        // the playlist's current index, or 0 without a playlist, and player type 0.
    		        audioService.setPlaylist(playlist);
    		        audioService.startIndex = 0;
    		        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		        intent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
    		        intent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
    		        startService(intent);
    		        buildEventName();
    		        getActivityTitleForAnalytics();
    		    }
			} else if(id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
			} else if(id == R.id.stop) {
	            if (audioService != null) {
	                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	            }
			} else if(id == R.id.prev) {
                // When the service plays this playlist, the service moves to the other track.
                // Otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
    			} else {
    			    if (playlist != null) {
    			        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
    			    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
    			}
			} else if(id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
    			} else {
    			    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
    
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
    
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
    			    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
    			}
            } else if(id == R.id.indicator_shuffle) {
    			// Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from the
    			// preferences.
    			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
    			    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			} else {
    			    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
			} else if(id == R.id.indicator_repeat) {
    			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
    			// naming the new mode; any other value changes nothing.
    			RepeatMode mode = getRepeatMode();
    			switch (mode)
    			{
    			case OFF:
    			    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    			    break;
    			case ONE_TRACK:
    			    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    			    break;
    			case ALL_TRACKS:
    			    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
    			    break;
    			default:
    			    break;
    			}
			}
		}
	}

    /**
     * Called when a user clicks a track to start playing it.
     *
     * @param i index of the track clicked
     */
    @Override
    public void onTrackClick(int i) {
        // Negative indices are dropped. Any other index goes to playTrack, which needs an item
        // from the adapter at that position.
        if (i < 0) {
            return;
        }

        playTrack(i);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        // The menu item id is the track index, which onContextItemSelected uses to find the item
        // again. An invalid index adds nothing, and a null item gets only a generic header with no
        // entry.
        if(playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);

            if(item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(GROUP_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        } else {
            return;
        }
	}
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An id of -1 goes straight to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		case GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
	        	if (audioItem != null) {
                    audioItem.source.isLive();
                    // Storing the item before showDialog(3) lets onPrepareDialog for the spinner
                    // start the lookup.
                    pendingItem = audioItem;
	        		showDialog(3);
	        	}
	        }
			break;
		
        default:
            return super.onContextItemSelected(item);
        }

		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio195660_activity_title);

        // Inflate the controls.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // Play and pause are cached in fields because updatePlayButtons toggles their
            // visibility; the other buttons are only wired to onClick.
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the list view.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.resolve(this);
        }

        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys. A saved pendingItem means
        // recreation cut a lookup short, and it counts as restoring track info.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The saved title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        final Intent intent = getIntent();
        
        // The auto-play extra is read only on a fresh start, so recreation does not start the
        // track again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;

        // Three cases. A non-expandable playlist is built at once from resource arrays. An
        // expandable one is loaded through the manager with a 24 h age limit (24 × 60 × 60 × 1000
        // = 86,400,000 ms). While the manager is already loading or expanding, nothing new starts,
        // and the spinner shows only for an expansion.
        if (!Audio195660_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio195660_track_types,
                    R.array.Audio195660_track_files);
            
            if (playlistExpandable) {
                needRefresh = true;
                
                // Do not use a cached playlist while track information is shown
                // or being fetched.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ?
                        86400000L : 0L;
                loadPlaylistFile(maxAge);
            } else {
                // Built synchronously from the resource arrays, so refreshList can fill the list
                // right away; the shuffle and repeat modes come from the preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio195660/playlist_668535_617121_195660";
                expander = expander.withResources(this,
                		R.array.Audio195660_track_files,
                		R.array.Audio195660_track_titles,
                		R.array.Audio195660_track_descriptions,
                		R.array.Audio195660_track_types);
                expander.loadMode = LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                
                playlist = expander.build();
                
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flag; after recreation the saved value is
                // kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio195660_track_types,
                        R.array.Audio195660_track_files);
            }
            
            if (Audio195660_PlaylistManager.isExpanding(this)) {
                showRefreshProgress(); 
            }
        }
	
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
		
		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track details and dialog 3 is the indeterminate spinner for a running
		// lookup. onPrepareDialog fills one or starts the other on each showDialog.
		switch (id) {
		case 2:
		    LayoutInflater inflater = LayoutInflater.from(this);
		    infoView = inflater.inflate(R.layout.audio_track_info, null);
		    
			return new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(infoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the flag on OK or cancel stops onPrepareDialog and
					// onSaveInstanceState from treating the dialog as open.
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
			
		case 3:
		    // Show modal spinner while requesting the metadata.
		    final ProgressDialog progress = new ProgressDialog(this);
		    progress.setMessage(getString(R.string.getting_track_info));
		    progress.setIndeterminate(true);
		    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the spinner stops the lookup and forgets the item. removeDialog
                    // drops the managed instance, so the next showDialog(3) builds a new one.
                    // Without a task, the spinner just closes.
                    if(pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
		    return progress;
		default:
			return super.onCreateDialog(id);
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Sharing is not offered on this screen
        menu.removeItem(R.id.share);

        // The refresh item stays only when needRefresh is set. A spinner requested before the menu
        // existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            
            if (refreshProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
    protected void onDestroy()
    {
        // The lookup is cancelled and the service reference dropped; onStop has already released
        // the bindings.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        
        pendingItem = null;

        audioService = null;
        
        super.onDestroy();
    }
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When handled is false, the item goes on to the superclass, and its answer becomes the
		// result.
		boolean handled = true;
		
		switch (item.getItemId()) {
        case R.id.refresh:
            // The list position is saved before expanding, so refreshList can scroll back to it
            // when the new list arrives.
            savePosition();

            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            break;
            
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // The repeat items need a playlist; without one they fall through to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
            
        case R.id.shuffle_mode_off:
            // The mode is applied, but handled stays false, so the superclass also receives the
            // item.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
            
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
            
        case R.id.goto_current_track:
            // This item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            
		default:
			handled = false;
			break;
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			
			return false;
		}
		
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position, the playback state name and the current index to the activity's
		// own preferences.
		savePosition();
		retainedConfig = false;
	}
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case 2:
            // Runs only while showingTrackInfo is set. The title always shows, falling back to a
            // placeholder. Each of the five sections (artist, album, year, stream details,
            // description) shows its heading, separator and text only when its field is non-empty,
            // and otherwise all three are hidden.
            if (showingTrackInfo && infoView != null) {
                TextView textView = infoView.findViewById(R.id.title_text);
                
                if(textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                
                View header = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                textView = infoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = infoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = infoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = infoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = infoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the dialog's pending layout
                            // rather than on views not yet measured. infoScrollY comes from saved
                            // state, or is 0 after a new lookup.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

            break;

        case 3:
            // Request the metadata while the modal spinner is shown.
            final AudioItem item = pendingItem;
            
            // Chooses how to look up the item. A live source goes to RemoteInfoTask unless its URI
            // matches lastBadHtml, in which case an empty result is shown at once. An asset is
            // read through an AssetFileDescriptor. Any other item goes to FileInfoTask with its
            // URI.
            if (item != null) {
                if (item.source.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;

                        RemoteInfoTask.ResultCallback callback = new Audio195660_TrackResultCallback(this, item);

                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;

                        task.execute(item.uri);
                    } else {
                        // TrackResult.empty() skips the listener block, so dialog 2 shows just the
                        // title and description.
                        processSuccessfulTrackInfoResponse(item, TrackResult.empty());
                    }
                } else {
                    pendingItem = item;

                    InfoCallback callback = new Audio195660_TrackInfoCallback(this, item);
                    
                    // Asset resource.
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A non-empty playlist folder is prefixed: folder "music" with uri
                            // "a.mp3" opens "music/a.mp3" from the assets.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetTask.execute(afd);
                        } catch (IOException ioe) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // Audio195660_TrackInfoFallbackRunnable is posted to the handler
                            // instead of running a task.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio195660_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask streamTask = new FileInfoTask(callback);
                        pendingTask = streamTask;
                            
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so the error runnable is
                // posted.
                if(handler != null) {
                    handler.post(new Audio195660_TrackInfoErrorRunnable(this));
                }
            }

            break;
        }
    }

	private boolean hasNewHtml(final String url) {
	    // False for a null URI, so such a live item goes straight to the empty result.
	    return (url != null && !url.equals(lastBadHtml));
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set option item state.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        // Checks the shuffle and repeat submenu entries that match the modes stored in
        // preferences; an unknown repeat mode checks OFF.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                
                item = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? 
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                    
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                    
                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	protected void onRestart() {
		super.onRestart();
	
		// Only an expandable playlist is refreshed, and ads resume only then. Status EXPANDED
		// expands again, SAVED reloads the file with the 24 h limit, and any other status leaves
		// the list alone.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio195660_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The key names must match those read in onCreate. pendingItem is written only while a
        // lookup is in flight.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The live scroll offset is saved only while the dialog is shown; otherwise the key is
        // left out and onCreate reads 0.
        if(showingTrackInfo && infoView != null) 
        {
            View view = infoView.findViewById(R.id.scrollview);
            if(view != null) {
                infoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        savedInstanceState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested prevents a second bind when playTrack has already sent one before the
		// connection arrived.
		if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zennerel.instrumentalmusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent("com.zennerel.instrumentalmusic.AudioCache.action.START", null, this,
		        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Receivers are created and registered only when absent. onStop unregisters them and sets
		// them to null, so the next onStart registers new ones.
		if (audioServiceReceiver == null) { 
			IntentFilter filter = new IntentFilter("com.zennerel.instrumentalmusic.broadcast.STATE_CHANGED");
			filter.addAction("com.zennerel.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zennerel.instrumentalmusic.broadcast.POSITION_CHANGED");
			filter.addAction("com.zennerel.instrumentalmusic.broadcast.TRACK_CHANGED");
			filter.addAction("com.zennerel.instrumentalmusic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
		
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) { 
	        IntentFilter filter = 
	        	new IntentFilter("com.zennerel.instrumentalmusic.Audio195660.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.zennerel.instrumentalmusic.Audio195660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.zennerel.instrumentalmusic.Audio195660.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.zennerel.instrumentalmusic.Audio195660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.zennerel.instrumentalmusic.Audio195660.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
			
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

        // Runs with whatever audioService holds now; onServiceConnected updates the UI again once
        // the binding completes.
        updatePlayerUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// startBlinking stops the blink of a paused time and shows the time again.
		startBlinking();
		
		// Save playlist if we have one.
		if(playlistExpandable && 
				!Audio195660_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist goes back to the manager's file, which onCreate and onRestart can load
			// later.
			savePlaylist();
		}

		if(cacheTask != null) {
			// Cancelling the sync stops its loop at the next isCancelled check and prevents the
			// adapter refresh in onPostExecute.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			// Unbinding also covers a bind that has not connected yet. Both flags are cleared so
			// onStart binds again, while audioService keeps its reference.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these forces fresh lookups. A null seekBar also ends the progressRunnable chain
		// at its next tick.
		trackTitleView = null;
		seekBar = null;
        
        // Hide the progress indicator if visible.
        hideRefreshProgress();
	}

    @Override
    protected void onUserLeaveHint() {
    }
	
	private void playTrack(int i) {
        if (playlist != null) {
            // The playlist index moves even without a service. Playback starts only when the
            // adapter has an item at i and a service reference exists.
            playlist.setCurrentIndex(i);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.zennerel.instrumentalmusic.extra.TRACK_INDEX", i);
                startService(intent);

                // Setting the cached title view to null makes updatePlayerUi replace the title
                // with the service's now-playing text.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    // Before the binding exists, the same play intent is used to bind, and
                    // onServiceConnected then refreshes the UI.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }
    
	/**
	 * Gets the repeat mode stored in the preferences. If none can be read,
	 * falls back to the mode of the playlist, then of the service and
	 * finally to RepeatMode.OFF.
	 */
	private RepeatMode getRepeatMode() {
		// While preferences are available the mode is never null. A missing key gives OFF, and
		// valueOf accepts only exact constant names, throwing IllegalArgumentException for
		// anything else. The playlist and service fallbacks apply only if getPrefs returns null.
		RepeatMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
	        String str = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
	        mode = RepeatMode.valueOf(str);
		}
		
		if(mode == null) {
    		if(playlist != null) {
    			return playlist.repeatMode;
    		} else if(audioService != null) {
    			return audioService.getRepeatMode();
    		}
    		
    		mode = RepeatMode.OFF;
		}
		
		return mode;
	}

	/**
	 * Gets the shuffle mode stored in the preferences. If none can be read,
	 * falls back to the mode of the playlist, then of the service and
	 * finally to ShuffleMode.SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		// Same rules as getRepeatMode, with key PLAYLIST_MODE and SEQUENTIAL as the default.
		ShuffleMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
	        String str = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
	        mode = ShuffleMode.valueOf(str);
		}
		
		if(mode == null) {
    		if(playlist != null) {
    			return playlist.shuffleMode;
    		} else if(audioService != null) {
    			return audioService.getShuffleMode();
    		}
    		
    		mode = ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	private SharedPreferences getPrefs() {
		// A named file shared by the shuffle and repeat settings, separate from the activity
		// preferences used by savePosition and refreshList.
		return getSharedPreferences("com.zennerel.instrumentalmusic.AudioActivity", MODE_PRIVATE);
	}

    /**
     * Stores the current position in list view and current playlist position
     * so that the track is shown again when the list is loaded next time.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. When no row is fully visible, NO_POSITION
            // becomes 0, so the list reopens at the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

	private boolean isPlayingPlaylist() {
	    // True only when a service reference exists and its playlist isSameAs this one. Controls,
	    // broadcasts and the seek bar all depend on this test.
	    return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}
	
    private void showRefreshProgress() {
        // Without a menu item, the request is kept in refreshProgress for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }
    
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        
        refreshProgress = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void startBlinking() {
        // Blinking stops, and the time shows again, once the time view has been looked up.
        if(progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns whether the cached file with the given name exists.
     */
    private boolean cacheFileExists(String filename) {
        // False while the cache service is unbound or the name is null or empty; otherwise it
        // checks the file at the service's cache path.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Hands {@code newList} over to the audio service, keeping the position of
     * the track the service is playing when the lists match.
     */
    private void attachPlaylistToService(Playlist newList) {
        // Keeps the service's track when it holds the same playlist. If the service list's current
        // index still points at the service's current item, that index is copied to newList;
        // otherwise the item is searched in newList with indexOf, then indexOfUri. Example: a
        // service list at index 3 whose item 3 is the current item gives newList index 3.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        // A service holding a different playlist keeps it, and newList is not
                        // handed over.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newList.indexOf(item);

                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newList's current index as it was.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied whenever the service has a playlist.
                newList.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when the view is not cached yet, or when
                    // statusText is null or the no-track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // A position of -1 from the service is shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // While the service plays, progressRunnable refreshes the bar every 1000
                        // ms.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only drags by the user change anything, and
                // they seek only while this playlist plays.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Update service position only while dragging the indicator.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing.
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar, play button shown, zero times, no-track title,
                // blinking stopped and the list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only while the service is playing this playlist; otherwise play shows, so
        // the two buttons swap visibility.
        boolean onPlaylistTrack = isPlaying && isPlayingPlaylist();
        
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (onPlaylistTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (onPlaylistTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
	
    /**
     * Reschedules itself every second while the service plays and seekBar is set. Setting seekBar
     * to null in onStop ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
	
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
		    // The binder is cast to ServiceBinder. If its serviceReference yields null,
		    // audioService is null and the service-dependent steps below are skipped.
		    audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			
			// A paused service on this playlist makes the time view blink.
			if (audioService != null && isPlayingPlaylist()
			        && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
			
            if ((playlist != null) && (audioService != null)) {
                Playlist newList = audioService.getPlaylist();

                // A service with no tracks takes this playlist. A service already on the same
                // playlist keeps its own instance, which this activity and the adapter then share.
                // A service on another playlist is left alone.
                if ((newList == null) || newList.size() == 0) {
                    // Set the playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(newList)) {
                    // The service already plays this playlist, use its instance.
                    playlist = newList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(newList);
                    }
                }

                // A pending auto-play track is started once and then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
		
	};
	
	/**
	 * Bound in onStart and unbound in onStop; while it is not connected, audioCacheService is null
	 * and the cache actions use the intent fallbacks.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
		    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The cache service is pointed at audio_cache.dat and merges this screen's cache file
			// before the sync starts.
			audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio195660_cache.dat");
            startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheRequest = null;
		}
		
	};
    
	/**
	 * Reconciles the cache service's records with the files on disk for each playlist item in
	 * doInBackground. It returns whether any record changed, so onPostExecute can redraw the list.
	 * activity must be set before execute, as startCacheSync does.
	 */
	final class CacheSyncTask extends AsyncTask {
	    /** Activity whose playlist and cache are synchronized. */
        Audio195660 activity;

	    @Override
        protected final Object doInBackground(Object[] params) {
	        Playlist currentList = activity.playlist;
	        boolean changed = false;
	        
	        // Synchronize the cache against the current playlist.
	        if (currentList != null && activity.audioCacheService != null) {
	            // The names are swapped: hasExternalStorage holds whether cached copies are used and
	            // isOnline whether downloads are allowed.
	            boolean hasExternalStorage = CacheSettings.isCacheEnabled();
	            boolean isOnline = CacheSettings.isDownloadAllowed();
	            
	            // With the audio service present, the loop also starts queued downloads, stops
	            // stale play states and marks the current track. Without it, only the in-cache and
	            // downloaded checks run.
	            if (activity.audioService != null) {
	            	boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	            	AudioItem currentItem;
	            	
                    if (currentPlaylist) {
                    	currentItem = activity.audioService.getCurrentItem();
	            	} else {
	            		// When another playlist is playing, an empty item stands in for the
	            		// current one.
	            		currentItem = AudioItem.empty();
	            	}

                    final int count = activity.playlist.size();

	            	// isCancelled is checked before each item, so cancellation stops the loop
	            	// between items.
	            	for (int i = 0; i < count && !isCancelled(); i++)
	            	{
	            	    final AudioItem item = activity.playlist.getItem(i);

	            		if (item == null) {
	            			continue;
	            		}
	            		
	            	    final String url = item.uri;
	            	    final boolean currentTrack = item.isSameAs(currentItem);
		                
		            	// Check files that have been downloaded.
		            	if (activity.audioCacheService.isTracked(url)) {
		                    CacheItem cacheItem =
		                    		activity.audioCacheService.getCacheItem(url);
		                    
		                    if (cacheItem.inCache) {
		                        // An item marked in cache loses the mark when cached copies are
		                        // disabled or its file is missing.
		                        if (!(hasExternalStorage && activity.cacheFileExists(cacheItem.filePath))) {
	                                activity.audioCacheService.setInCache(url, false);
	                                changed = true;
		                        }
		                    } else if (cacheItem.state == CacheState.DOWNLOADED) {
	                            // A downloaded item not yet marked becomes in-cache if caching is
	                            // on and the file exists; otherwise its state goes back to NONE.
	                            // Both outcomes count as a change.
	                            if (hasExternalStorage && activity.cacheFileExists(cacheItem.filePath)) {
	                                activity.audioCacheService.setInCache(url, true);
	                            } else {
	                                activity.audioCacheService.setStatus(url, CacheState.NONE);
	                            }

	                            changed = true;
	                        }

                            final CacheState state = cacheItem.state;

                            // A queued item is downloaded only when downloads are allowed and it
                            // is downloadable and not live. A PLAYING or STREAMING record for any
                            // track other than the service's current one becomes STOPPED.
                            if (isOnline && state == CacheState.QUEUED) {
                                // Start downloading queued files that are not live streams.
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheState.PLAYING
                                    || state == CacheState.STREAMING)
                                    && (!currentPlaylist || !currentTrack)) {
                                activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                changed = true;
                            }
		            	}
		            	
		            	// The current track's record follows the service, whether or not it was
		            	// tracked: STREAMING or PLAYING while playing, PAUSED when paused, and no
		            	// change otherwise.
		            	if (currentPlaylist && currentTrack) {
		                    if (activity.audioService.isPlaying()) {
		                        if (activity.audioService.isStreaming()) {
		                            activity.audioCacheService.setStatus(url, CacheState.STREAMING);
		                        } else {
		                            activity.audioCacheService.setStatus(url, CacheState.PLAYING);
		                        }
		                        
	                            changed = true;
		                    } else if (activity.audioService.isPaused()) {
		                        activity.audioCacheService.setStatus(url, CacheState.PAUSED);
	                            changed = true;
		                    }
		            	}
	            	}
	            } else {
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
	          		    final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
	            	    	final String url = item.uri;

	          		        // Check files that have been downloaded.
	          		        if (activity.audioCacheService.isTracked(url)) {
	          		            CacheItem cacheItem =
	                                    activity.audioCacheService.getCacheItem(url);

	          		            if (cacheItem.inCache) {
      		                        if (!(hasExternalStorage && activity.cacheFileExists(cacheItem.filePath))) {
    	                                activity.audioCacheService.setInCache(url, false);
    	                                changed = true;
      		                        }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (hasExternalStorage && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }

                                    changed = true;
                                }  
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
	        // Do nothing.
	    }

	    @Override
        protected final void onPostExecute(Object result) {
	    	Boolean bool = (Boolean) result;
	    	
	        // The list is redrawn only when a record changed and the task was not cancelled.
	        if (!isCancelled() && bool && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
	        }
	    }
	}

    /**
     * Blinks the current time view by toggling its visibility each time it runs.
     */
    private BlinkTimer progressBlinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    // Does nothing until setCurrentTime has cached the view.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });
    
    /**
	 * Stores the information of {@code item} and {@code response} and shows it
	 * in the track information dialog.
	 *
	 * @param item the item the information is for
	 * @param response metadata
	 */
	void processSuccessfulTrackInfoResponse(final AudioItem item, final TrackResult response) {
        // The pending state is cleared at once, so cancelling the spinner afterwards finds no task
        // to cancel.
        pendingTask = null;
        pendingItem = null;
        
        if(handler != null) {
	        // The dialog changes are posted to the handler, so they run on its thread whichever
	        // thread calls this method.
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
                    String shoutcasttext = "";
                    
	                // Remove the modal spinner.
	                removeDialog(3);

	                // Responses are compared by identity with TrackResult.empty(), so that method has
	                // to return a shared instance for the comparison to work.
	                if(response != null && response != TrackResult.empty()) {
	                    final String linesep = System.getProperty("line.separator");

	                    // A non-empty stream title is appended after a blank line: title "Radio"
	                    // and stream title "Song" give "Radio", an empty line, then "Song".
	                    if(response.getStreamTitle().length() > 0) {
	                        trackInfoTitle = item.title + linesep + linesep + response.getStreamTitle(); 
	                    } else {
	                        trackInfoTitle = item.title;
	                    }
	                    
	                    // The listener block has five lines, joined with the platform line
	                    // separator: online or offline status, current and unique listeners, peak,
	                    // maximum and bitrate.
	                    shoutcasttext = 
	                            getString(response.online != 0 ? 
	                                    R.string.metadata_status_online : R.string.metadata_status_offline) 
	                                    + linesep + 
	                                    getString(R.string.metadata_current_listeners,
	                                            response.currentListeners, response.uniqueListeners) + linesep +
	                                            getString(R.string.metadata_peak_listeners,
	                                                    response.peakListeners) + linesep + 
	                                                    getString(R.string.metadata_max_listeners,
	                                                            response.maxListeners) + linesep +
	                                                            getString(R.string.metadata_bitrate,
	                                                                    response.bitrate);
	                } else {
	                    trackInfoTitle = item.title;
	                }

	                trackInfoShoutcast = shoutcasttext;
	                trackInfoArtist = "";
	                trackInfoAlbum = "";
	                trackInfoYear = "";
	                trackInfoDescription = item.description;
	                // A new result always opens at the top of the text.
	                infoScrollY = 0;
	                showingTrackInfo = true;
	                showDialog(2);
	                hasNewHtml(item.uri);
	            }
	        });
        }
    }

	/** AdHelper shows no ad, so there is no ad wrapper over the track info dialog to hide. */
	void hideAdWrapper() {
	}

	/**
	 * Stops the lookup and clears its state before the track info dialog is shown; the views of
	 * dialog 2 are filled from the fields in onPrepareDialog, which showDialog(2) runs.
	 */
	void killTrackInfoAsyncTask() {
	    if (pendingTask != null) {
	        pendingTask.cancel(true);
	        pendingTask = null;
	    }
	    pendingItem = null;
	    infoScrollY = 0;
	}

	/**
	 * The lookup's progress indicator is dialog 3, which onContextItemSelected shows before the
	 * lookup starts and the helpers remove once it ends, so there is nothing left to show here.
	 */
	void showProgressIndicator() {
	}

	/**
	 * Starts syncing the cache records with the playlist once the cache service and the playlist
	 * are both there.
	 */
	private void startCacheSync() {
	    // A sync starts only with both the cache service and a playlist, and an unfinished earlier
	    // task blocks a new one. It is called from the cache connection and from refreshList, so
	    // whichever of the two comes second starts it.
	    if (audioCacheService != null && playlist != null
	            && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
	        cacheTask = new CacheSyncTask();
	        cacheTask.activity = this;
	        cacheTask.execute();
	    }
	}

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
			super();
		}

        /**
         * Updates the player controls for the broadcasts of the audio service
         * while it plays this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, so playback of
            // another playlist leaves these controls unchanged.
            if (!isPlayingPlaylist()) {
            } else if ("com.zennerel.instrumentalmusic.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.STATE");
                intent.getIntExtra("com.zennerel.instrumentalmusic.extra.PLAYER_TYPE", 0);

                // valueOf needs an exact constant name; a missing state extra throws
                // NullPointerException.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state) {
                // Preparing shows the pause button and resets progress. Stopped resets and blanks
                // the title unless it already reads no-track. Playing rebuilds the whole UI.
                // Paused shows play and makes the time blink.
                case Preparing:
                    if(audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayButtons(true);
                    startBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayButtons(false);
                    startBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlayerUi();
                    updatePlayButtons(true);
                    startBlinking();
                    break;

                case Paused:
                    updatePlayButtons(false);

                    if(progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.zennerel.instrumentalmusic.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zennerel.instrumentalmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.zennerel.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. While the service is stopped and a
                // real title is shown, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if("com.zennerel.instrumentalmusic.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.zennerel.instrumentalmusic.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.zennerel.instrumentalmusic.extra.ERROR_MESSAGE");

                // Error text replaces the title; a missing message changes nothing.
                if(text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

	/**
	 * Handles the playlist manager's broadcasts. Loaded and expanded lists replace playlist and go
	 * to the service, and a list that could not be loaded starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            boolean setListUpdated;

			if ("com.zennerel.instrumentalmusic.Audio195660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service follows the new list only if
                // it has none or holds the old one.
                setListUpdated = audioService != null && 
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from the preferences and applied to the new list, so the
                // stored choices win over whatever the list carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();	
				Playlist newList = Audio195660_PlaylistManager.getCurrentPlaylist();
								
	            if (newList != null) {
	                playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // The new list is attached to the service, shown and given icons before it is
                    // saved back through the manager.
                    attachPlaylistToService(playlist);
                    refreshList();
	                
	                // Update icons.
	                updateShuffleIcon(getShuffleMode());
	            	updateRepeatIcon(getRepeatMode());
	            	
	            	savePlaylist();
	            	
	                if (setListUpdated) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startIndex = 0;
	                }

                    // Then the UI is rebuilt, and a paused service on this playlist makes the time
                    // blink again.
                    updatePlayerUi();

	                if (audioService != null && isPlayingPlaylist()
	                        && audioService.getPlaybackState() == PlaybackState.Paused) {
	                    if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
			} else if ("com.zennerel.instrumentalmusic.Audio195660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist file is missing or too old, expand it again.
				expandPlaylist();
			} else if ("com.zennerel.instrumentalmusic.Audio195660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED without the save, since the EXPAND intent carries
				// SAVE_AFTER_EXPANDING. The spinner is hidden whether or not a list arrived.
				setListUpdated = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio195660_PlaylistManager.getCurrentPlaylist();
				
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    attachPlaylistToService(playlist);
                    refreshList();

                    // Update icons.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (setListUpdated) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startIndex = 0;
	                }
	            }

                hideRefreshProgress();
			
			} else if ("com.zennerel.instrumentalmusic.Audio195660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zennerel.instrumentalmusic.Audio195660.PlaylistManager.broadcast.ERROR".equals(action)) {
			    String status = intent.getStringExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.STATUS");
                
                if (status != null) {
                    // valueOf throws for a status that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect, and it hides the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                        
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                        
                    default:
                        break;
                    }
                }
			}
		}

	}

    /**
     * Sets a new shuffle mode and applies it to the playlist as well
     * as to the audio service.
     *
     * @param mode new shuffle mode
     * @param message text to show in a toast, may be null
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        // The local list is shuffled when SHUFFLE is chosen. The service's list also gets the
        // mode, and it is shuffled separately only when playlist is null or
        // hasSameTracks(playlist) is false.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        	
        	if (mode == ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
        	}
        }

        // Apply the mode also to the playlist of the service.
        Playlist list = (audioService != null) ? audioService.getPlaylist() : null;

        if (list != null) {
            list.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE &&
                    (playlist == null || !list.hasSameTracks(playlist))) {
            	list.shuffle();
            }
        }

        updateShuffleIcon(mode);
        
		// The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it back.
		SharedPreferences prefs = getPrefs();
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
	        	editor.putString("PLAYLIST_MODE", mode.name());
	        	editor.commit();
			}
		}
 
		// Menu selections pass null and show no toast.
		if(message != null && message.length() > 0) {
		    showToast(message);
		}
 	}

    /**
     * Assigns a new repeat mode and passes it to the audio service to apply.
     *
     * @param mode new repeat mode
     * @param message text to show in a toast, may be null
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // The mode goes to the service, the local playlist and the REPEAT_MODE preference that
        // getRepeatMode reads.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        
		SharedPreferences prefs = getPrefs();
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
	        	editor.putString("REPEAT_MODE", mode.name());
	        	editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
		    showToast(message);
		}
    }

    private void updateShuffleIcon(ShuffleMode mode) {
    	ImageButton imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
        	int color;
        	
            // SHUFFLE keeps the button's current drawable and only switches the tint to the active
            // color. Every other mode sets the shuffle icon with the inactive color.
            switch (mode) {
                case SEQUENTIAL:
            	    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	    color = inactiveColor;
            	    break;
                    
                case SHUFFLE:
            	    color = activeColor;
            	    break;
            	    
                default:
            	    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	    color = inactiveColor;
            	    break;
            }
            
            imageButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);

		if (imageView != null) {
        	int color;
        	
            // ONE_TRACK uses the repeat-one icon and the other modes use the plain repeat icon.
            // The final setColorFilter applies the active color for ONE_TRACK and ALL_TRACKS and
            // the inactive color otherwise.
            switch (mode) {
            case OFF:
        	    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	color = inactiveColor;
            	break;
                        
            case ONE_TRACK:
        	    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            	color =  activeColor;
            	break;
            
            case ALL_TRACKS:
        	    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        	    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
            	color =  activeColor;
            	break;
            	
            default:
        	    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	color = inactiveColor;
            	break;
            }
            
        	imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void expandPlaylist() {
        // The expansion is done by Audio195660_PlaylistManager. A playlist from the expander with
        // the preference modes becomes its current list, and the EXPAND intent carries the four
        // track resource ids, the file name and SAVE_AFTER_EXPANDING. Its PLAYLIST_EXPANDED or
        // ERROR_EXPANDING broadcast hides the spinner.
        final Intent intent = new Intent("com.zennerel.instrumentalmusic.Audio195660.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio195660_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio195660/playlist_668535_617121_195660";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio195660_PlaylistManager.setCurrentPlaylist(expander.build());

	    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID",
	    		R.array.Audio195660_track_files);
	    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID",
	    		R.array.Audio195660_track_titles);
	    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	    		R.array.Audio195660_track_descriptions);
	    intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	    		R.array.Audio195660_track_types);

        intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195660_playlist.json");
        intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
	    
		// Starts a spinner to indicate change.
        showRefreshProgress();
	}
	
	private void savePlaylist() {
		// The playlist is handed over through the manager's static current playlist, which is set
		// before the SAVE intent is sent.
		final Intent intent = new Intent("com.zennerel.instrumentalmusic.Audio195660.PlaylistManager.action.SAVE", null, this, Audio195660_PlaylistManager.class);
		intent.putExtra("com.zennerel.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio195660_playlist.json");
        Audio195660_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void refreshList() {
	    if(recyclerView == null) {
	        return;
	    }

        // The adapter is created on the first call; later calls only give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio195660));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Each new list triggers a cache sync.
        startCacheSync();

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Scrolls to the row saved by savePosition, or to row 0 if none was saved.
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play runs only with both a playlist and a service; otherwise onServiceConnected
        // handles it later. An auto-play index is dropped after one try, even when the condition
        // does not start playback.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only while the service is stopped, or when it is paused on
                // another playlist. The && binds tighter than ||.
                if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

}
