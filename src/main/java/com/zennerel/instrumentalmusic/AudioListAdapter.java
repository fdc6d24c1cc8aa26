/*
 * Binds a playlist to RecyclerView rows and routes row clicks and context-menu requests to the
 * screen's listeners by row position. Listeners are attached once per holder in
 * onCreateViewHolder, and onBindViewHolder keeps the holder's position current. Replacing the
 * playlist rebinds every row.
 */
package com.zennerel.instrumentalmusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows each track of a playlist in the screen's row layout (title in android:id/text1,
 * description in android:id/text2) and marks the current track as activated (a row background
 * such as ?android:attr/activatedBackgroundIndicator shows it).
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

  public interface ItemClickListener {
    void onTrackClick(int position);
  }

  public interface ContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  static class RowHolder extends RecyclerView.ViewHolder {
    final TextView title, description;
    /**
     * Set on each bind and read when a click or menu event fires, so a recycled holder reports the
     * row it shows now rather than the row it was created for.
     */
    int position;

    RowHolder(View row) {
      super(row);
      title = row.findViewById(android.R.id.text1);
      description = row.findViewById(android.R.id.text2);
    }
  }

  private final LayoutInflater inflater;
  private final ItemClickListener itemClickListener;
  private final ContextMenuListener contextMenuListener;
  private final int rowLayoutRes;
  private Playlist playlist;

  public AudioListAdapter(Context context, ItemClickListener itemClickListener,
      ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
    inflater = LayoutInflater.from(context);
    this.itemClickListener = itemClickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Rebinds all rows, so titles and the activated mark follow the new playlist.
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position) {
    return playlist.getItem(position);
  }

  @Override
  public int getItemCount() {
    // A null playlist shows zero rows, so the adapter can exist before a playlist is loaded.
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    // The lambda reads holder.position at click time; with a holder first bound to row 0 and later
    // rebound to row 4, a click reports 4.
    holder.itemView.setOnClickListener(view -> itemClickListener.onTrackClick(holder.position));
    holder.itemView.setOnCreateContextMenuListener(
        (menu, view, menuInfo) -> contextMenuListener.onCreateTrackContextMenu(menu, holder.position));
    return holder;
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    holder.position = position;
    holder.title.setText(item.title);
    holder.description.setText(item.description);
    // Only the row at the playlist's current index is activated; each bind resets the others to
    // not activated.
    holder.itemView.setActivated(playlist.isCurrentIndex(position));
  }
}
