/*
 * Three independent checks of shared parts. The first covers the list adapter's binding,
 * current-row marking and its click and context-menu callbacks. The second covers
 * minute-and-second formatting, and the third covers how AspectRatioImageView measures when its
 * named parent view cannot be found.
 */
package com.zennerel.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {

  @Test
  public void rowShowsItsTrackMarksTheCurrentOneAndReportsTapsAndContextMenus() {
    Context context = RuntimeEnvironment.getApplication();
    Playlist playlist = new Playlist();
    playlist.items.add(new AudioItem("a.mp3", "First", "one", AudioItem.Source.ASSET));
    playlist.items.add(new AudioItem("b.mp3", "Second", "two", AudioItem.Source.ASSET));
    // Index 1 is made current, so only the row bound to position 1 should be activated.
    playlist.setCurrentIndex(1);
    List<Object> calls = new ArrayList<>();
    // Both callbacks append to one list: a click adds its position, and the context-menu callback
    // adds the menu and position. The list therefore records the order of events.
    AudioListAdapter adapter = new AudioListAdapter(context, calls::add,
        (menu, position) -> calls.add(menu + " " + position), playlist, android.R.layout.simple_list_item_activated_2);

    AudioListAdapter.RowHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);
    adapter.onBindViewHolder(row, 0);
    assertEquals("First", ((TextView) row.itemView.findViewById(android.R.id.text1)).getText().toString());
    assertEquals("one", ((TextView) row.itemView.findViewById(android.R.id.text2)).getText().toString());
    assertFalse(row.itemView.isActivated());
    // The same holder is rebound, which shows that binding sets the activated state per position.
    adapter.onBindViewHolder(row, 1);
    assertTrue(row.itemView.isActivated());

    row.itemView.performClick();
    ContextMenu menu = new ContextMenuBuilder(context);
    row.itemView.createContextMenu(menu);
    // Both events report position 1 because the holder was last bound to that position.
    assertEquals(List.of(1, menu + " 1"), calls);
  }

  @Test
  public void formatsMillisAsMinutesAndTwoDigitSeconds() {
    assertEquals("0:00", TimeFormatter.format(0));
    // 59,999 ms shows 0:59, so partial seconds are dropped. 3,661,000 ms shows 61:01, so minutes
    // are not wrapped into hours.
    assertEquals("0:59", TimeFormatter.format(59_999));
    assertEquals("1:05", TimeFormatter.format(65_000));
    assertEquals("61:01", TimeFormatter.format(3_661_000));
  }

  @Test
  public void anImageCappedByAnAncestorThatIsNotThereMeasuresAsItsParentAsks() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    // The parent id names a view this activity does not contain, and the width ratio is 0.5.
    AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspect_ratio_parent, "@android:id/button1")
        .addAttribute(R.attr.aspect_ratio_width, "0.5").build());
    activity.setContentView(image);
    image.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
    // The width stays at the exact 200 the parent asked for, instead of following the ratio.
    assertEquals(200, image.getMeasuredWidth());
  }
}
