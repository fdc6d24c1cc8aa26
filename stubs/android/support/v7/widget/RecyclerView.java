// Stand-in for the support library's RecyclerView (not served by the registries): a framework
// ListView inside a FrameLayout shows the adapter's ViewHolders as a scrolling list.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {

  public static final int NO_POSITION = -1;

  final ListView listView;
  private Adapter adapter;

  public RecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    listView = new ListView(context);
    addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /**
   * This is an empty body, whereas the support library's RecyclerView keeps this flag as a layout
   * hint.
   */
  public void setHasFixedSize(boolean hasFixedSize) {
  }

  public void setLayoutManager(LayoutManager layoutManager) {
    layoutManager.recyclerView = this;
  }

  public Adapter getAdapter() {
    return adapter;
  }

  public void setAdapter(Adapter adapter) {
    this.adapter = adapter;
    // A null adapter throws here, whereas the support library's RecyclerView accepts null and
    // shows no items.
    listView.setAdapter(adapter.listAdapter);
  }

  public abstract static class LayoutManager {
    RecyclerView recyclerView;
  }

  public abstract static class ViewHolder {
    public final View itemView;

    public ViewHolder(View itemView) {
      this.itemView = itemView;
    }
  }

  public abstract static class Adapter<VH extends ViewHolder> {

    final BaseAdapter listAdapter = new BaseAdapter() {
      @Override
      public int getCount() {
        return getItemCount();
      }

      @Override
      public Object getItem(int position) {
        return null;
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      @SuppressWarnings("unchecked")
      public View getView(int position, View convertView, ViewGroup parent) {
        VH holder = convertView == null ? onCreateViewHolder(parent, 0) : (VH) convertView.getTag();
        holder.itemView.setTag(holder);
        onBindViewHolder(holder, position);
        return holder.itemView;
      }
    };

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(VH holder, int position);

    public abstract int getItemCount();

    public final void notifyDataSetChanged() {
      listAdapter.notifyDataSetChanged();
    }
  }
}
