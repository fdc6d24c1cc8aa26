package com.zennerel.instrumentalmusic;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {
  /** Where a track comes from. */
  public enum Source {
    ASSET, URL, LIVE;

    public boolean isLive() {
      return this == LIVE;
    }
  }

  public String title, description, album, artist, year, uri;
  public Source source;

  public AudioItem(String uri, String title, String description, Source source) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.source = source;
  }

  AudioItem() {
    // Empty strings rather than null. Album, artist and year stay null.
    this("", "", "", Source.ASSET);
  }

  static AudioItem empty() {
    return new AudioItem();
  }

  boolean isAsset() {
    return source == Source.ASSET;
  }

  /** A remote file can be downloaded into the cache; assets and live streams cannot. */
  boolean isDownloadable() {
    return source == Source.URL;
  }

  /** An address worth showing or sharing: anything not inside the app. */
  boolean hasShareableUri() {
    return source != Source.ASSET;
  }

  boolean isSameAs(AudioItem other) {
    // Identity is source plus URI; title and the other text are ignored. TextUtils.equals counts
    // two null URIs as equal.
    return other != null && source == other.source && TextUtils.equals(uri, other.uri);
  }

  static boolean areSame(AudioItem a, AudioItem b) {
    // Two nulls count as the same; a null and a non-null item do not.
    return a == null ? b == null : a.isSameAs(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The order is fixed because createFromParcel reads by position, with the source name last at
    // index 6. A new field must go in both places. source must not be null here.
    out.writeStringArray(new String[] {uri, title, description, album, artist, year, source.name()});
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      String[] s = in.createStringArray();
      // valueOf throws if the name is not a Source constant.
      AudioItem item = new AudioItem(s[0], s[1], s[2], Source.valueOf(s[6]));
      item.album = s[3];
      item.artist = s[4];
      item.year = s[5];
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
