// Stand-in for the support library's LinearLayoutManager (not served by the registries): reads and
// moves the scroll position of the RecyclerView stand-in's ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

  public LinearLayoutManager(Context context) {
  }

  public int findFirstCompletelyVisibleItemPosition() {
    // Throws before setLayoutManager; the support class then gives NO_POSITION.
    for (int i = 0; i < recyclerView.listView.getChildCount(); i++) {
      View child = recyclerView.listView.getChildAt(i);
      if (child.getTop() >= 0 && child.getBottom() <= recyclerView.listView.getHeight()) {
        return recyclerView.listView.getFirstVisiblePosition() + i;
      }
    }
    return RecyclerView.NO_POSITION;
  }

  public void scrollToPosition(int position) {
    recyclerView.listView.setSelection(position);
  }
}
