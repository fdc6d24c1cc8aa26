package com.zennerel.instrumentalmusic;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An ordered list of tracks with a current track, repeat and shuffle modes and some metadata. */
public class Playlist {
  /** The words of the AudioNNNNNN_track_types arrays. */
  static final String TYPE_ASSET = "asset", TYPE_URL = "url", TYPE_LIVE = "live", TYPE_PLAYLIST = "playlist";

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
  public enum AdvanceReason { MANUAL }
  public enum LoadMode { AUTOMATIC }

  /** Opens asset playlist files while expanding; the application context a screen last handed in. */
  private static Context appContext;
  /**
   * Shared by all playlists; reset() replaces it.
   */
  private static Random random = new Random();

  public String id, name;
  public String title, description, category, version, author, artwork, date, genre, language, source, tags,
      artist, createdDate, modifiedDate, visibility, metadata, highlights, notes, folder;
  /**
   * currentIndex -1 means no current track.
   */
  public int currentIndex = -1, position;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  /** What the audio service was doing with this playlist; not saved. */
  public transient AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  final List<AudioItem> items = new ArrayList<>();
  /** Play order in SHUFFLE mode: indexes into items. */
  private final List<Integer> order = new ArrayList<>();

  /** True when a screen's arrays hold a playlist file, which only a manager can expand. */
  static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
    // Only the types array is read; trackFilesRes is unused.
    return Arrays.asList(context.getResources().getStringArray(trackTypesRes)).contains(TYPE_PLAYLIST);
  }

  /** Starts a new random sequence for later shuffles. */
  static void reset() {
    random = new Random();
  }

  int size() {
    return items.size();
  }

  boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  int getCurrentIndex() {
    return currentIndex;
  }

  void setCurrentIndex(int index) {
    currentIndex = index;
  }

  AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  boolean isCurrentIndex(int index) {
    return index == currentIndex;
  }

  String getTrackUri(int index) {
    // index must be valid: getItem gives null otherwise and this throws.
    return getItem(index).uri;
  }

  int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (TextUtils.equals(items.get(i).uri, uri)) {
        return i;
      }
    }
    return -1;
  }

  /** The same playlist: same owner and key, whatever its tracks. */
  boolean isSameAs(Playlist other) {
    // TextUtils.equals counts two nulls as equal.
    return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
  }

  boolean isEqualTo(Object other) {
    return other instanceof Playlist && isSameAs((Playlist) other) && hasSameTracks((Playlist) other);
  }

  boolean hasSameTracks(Playlist other) {
    if (other == null || other.items.size() != items.size()) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(i).isSameAs(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  void shuffle() {
    // Rebuilt from scratch as a permutation of 0..size-1.
    order.clear();
    for (int i = 0; i < items.size(); i++) {
      order.add(i);
    }
    Collections.shuffle(order, random);
  }

  void advance(AdvanceReason reason) {
    step(1);
  }

  void previous() {
    step(-1);
  }

  /** Moves the current track one place in play order; past either end only ALL_TRACKS wraps round. */
  private void step(int delta) {
    int size = items.size();
    boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
    if (size == 0) {
      return;
    }
    // Rebuilds the order when the track count changed since the last shuffle.
    if (shuffled && order.size() != size) {
      shuffle();
    }
    // With no current track, forward starts before the first place and backward after the last.
    // Example: 4 tracks, current 3, advance gives 4, which only ALL_TRACKS wraps, to (4+4)%4 = 0;
    // previous from 0 wraps to 3.
    int place = currentIndex == -1 ? (delta > 0 ? -1 : size) : shuffled ? order.indexOf(currentIndex) : currentIndex;
    int next = place + delta;
    if (next < 0 || next >= size) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return;
      }
      next = (next + size) % size;
    }
    currentIndex = shuffled ? order.get(next) : next;
  }

  JSONObject toJson() throws JSONException {
    JSONArray tracks = new JSONArray();
    for (AudioItem item : items) {
      tracks.put(fieldsToJson(item));
    }
    // items is not public, so fieldsToJson skips it and it is added here.
    return fieldsToJson(this).put("items", tracks);
  }

  static Playlist fromJson(JSONObject json) throws JSONException {
    Playlist playlist = fieldsFromJson(json, new Playlist());
    JSONArray tracks = json.getJSONArray("items");
    for (int i = 0; i < tracks.length(); i++) {
      playlist.items.add(fieldsFromJson(tracks.getJSONObject(i), new AudioItem()));
    }
    // The order is not saved, so a loaded shuffled playlist gets a fresh random order.
    if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
      playlist.shuffle();
    }
    return playlist;
  }

  /** The public, non-static, non-transient fields of an object: strings, numbers and enum names. */
  static JSONObject fieldsToJson(Object object) throws JSONException {
    JSONObject json = new JSONObject();
    try {
      for (Field field : object.getClass().getFields()) {
        Object value = field.get(object);
        // getFields returns public fields only, inherited ones included. Null values are left out
        // and come back as the field's default on load.
        if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && value != null) {
          json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
        }
      }
    } catch (IllegalAccessException e) {
      throw new JSONException(e.toString());
    }
    return json;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  static <T> T fieldsFromJson(JSONObject json, T object) throws JSONException {
    try {
      for (Field field : object.getClass().getFields()) {
        if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && json.has(field.getName())) {
          Object value = json.get(field.getName());
          // Values must already have the field's type; an unknown enum name makes valueOf throw
          // IllegalArgumentException.
          field.set(object, field.getType().isEnum() ? Enum.valueOf((Class) field.getType(), (String) value) : value);
        }
      }
    } catch (IllegalAccessException e) {
      throw new JSONException(e.toString());
    }
    return object;
  }

  /**
   * Builds a playlist from a screen's arrays of track files, titles, descriptions and types. An entry of
   * type playlist (an .m3u file in the assets or over http) is replaced by the tracks it lists.
   */
  public static class PlaylistExpander extends Playlist {
    public String key;
    public LoadMode loadMode;
    private final List<String[]> entries = new ArrayList<>();
    private volatile boolean started, running, cancelled;

    public PlaylistExpander(Context context) {
      // Kept in a static field, so the application context is held rather than the screen.
      appContext = context.getApplicationContext();
    }

    /**
     * Asset playlist files need appContext, which only the Context constructor sets.
     */
    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
      Resources res = context.getResources();
      return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
          res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
    }

    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      for (int i = 0; i < files.length; i++) {
        // The other arrays must be at least as long as files.
        entries.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
      }
      return this;
    }

    /** The playlist, or null when cancelled or a playlist file could not be read. */
    Playlist build() {
      // started stays set, so isPending is false from the first build on.
      started = running = true;
      try {
        // The round trip copies this expander's public Playlist fields, modes included, into a
        // plain Playlist; key and loadMode are not Playlist fields and are dropped.
        Playlist playlist = fieldsFromJson(fieldsToJson(this), new Playlist());
        if (key != null) {
          playlist.name = key;
        }
        // Cancel is checked between entries and between playlist file lines.
        for (int i = 0; i < entries.size() && !cancelled; i++) {
          String[] entry = entries.get(i);
          if (TYPE_PLAYLIST.equals(entry[3])) {
            addListedTracks(playlist, entry[0], entry[2]);
          } else {
            // Any type but live or url, unknown words included, becomes an asset.
            playlist.items.add(new AudioItem(entry[0], entry[1], entry[2], TYPE_LIVE.equals(entry[3])
                ? AudioItem.Source.LIVE : TYPE_URL.equals(entry[3]) ? AudioItem.Source.URL : AudioItem.Source.ASSET));
          }
        }
        if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
          playlist.shuffle();
        }
        // A cancelled build returns null even when it finished.
        return cancelled ? null : playlist;
      } catch (IOException | JSONException e) {
        e.printStackTrace();
        return null;
      } finally {
        running = false;
      }
    }

    /** Adds the tracks of an .m3u file, titled by its #EXTINF lines where it has them. */
    private void addListedTracks(Playlist playlist, String file, String description) throws IOException {
      // The "http" prefix covers https too.
      boolean remote = file.startsWith("http");
      // The reader below takes over this stream and closes it.
      InputStream in = remote ? new URL(file).openStream() : appContext.getAssets().open(file);
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
        String line;
        String title = null;
        while ((line = reader.readLine()) != null && !cancelled) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            // "#EXTINF:123,Artist - Title" gives "Artist - Title"; with no comma the whole line is
            // kept.
            title = line.substring(line.indexOf(',') + 1);
          } else if (line.length() > 0 && !line.startsWith("#")) {
            String uri = remote ? new URL(new URL(file), line).toString() : line;
            playlist.items.add(new AudioItem(uri, title != null ? title : line, description,
                uri.startsWith("http") ? AudioItem.Source.URL : AudioItem.Source.ASSET));
            // A title applies only to the next URI line.
            title = null;
          }
        }
      }
    }

    void cancel() {
      cancelled = true;
    }

    boolean isCancelled() {
      return cancelled;
    }

    boolean isRunning() {
      return running;
    }

    boolean isPending() {
      return !started && !cancelled;
    }
  }

  /** Saves a playlist to a file in the app's files folder as JSON with the time it was saved, and loads it. */
  public static class PlaylistLoader {
    public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * volatile so that a CANCELLED set on another thread is seen by load's read loop.
     */
    public volatile LoadState state = LoadState.PENDING;
    /** When the loaded or saved file was saved, in ms since the epoch. */
    public long timestamp;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /** Reads a saved playlist; a file that is not one fails the loader rather than throwing. */
    void load(Context context, String file) throws IOException {
      // A loader cancelled before it starts does nothing and stays CANCELLED.
      if (state == LoadState.CANCELLED) {
        return;
      }
      state = LoadState.RUNNING;
      StringBuilder text = new StringBuilder();
      // A missing or unreadable file throws IOException to the caller instead of setting FAILED.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file),
          StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null && state != LoadState.CANCELLED) {
          text.append(line).append('\n');
        }
      }
      if (state == LoadState.CANCELLED) {
        return;
      }
      try {
        JSONObject json = new JSONObject(text.toString());
        // A file without a timestamp fails the load.
        timestamp = json.getLong("timestamp");
        playlist = fromJson(json);
        state = LoadState.DONE;
      } catch (JSONException e) {
        state = LoadState.FAILED;
      }
    }

    void save(Context context, String file) throws IOException {
      state = LoadState.RUNNING;
      try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
        // Set before writing, so it changes even if the write fails.
        timestamp = System.currentTimeMillis();
        out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
        state = LoadState.DONE;
      } catch (JSONException e) {
        state = LoadState.FAILED;
        // Marked FAILED first, then reported as an IOException.
        throw new IOException(e);
      }
    }

    Playlist toPlaylist(Context context) {
      // context is unused; null until a load succeeds unless a playlist was passed in.
      return playlist;
    }

    boolean hasFailed() {
      return state == LoadState.FAILED;
    }

    boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    boolean isPending() {
      return state == LoadState.PENDING;
    }

    boolean isRunning() {
      return state == LoadState.RUNNING;
    }
  }
}
