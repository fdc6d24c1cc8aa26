/*
 * Tests the dashboard and the way back to it. The list has twelve entries; tapping entry 1 starts
 * the class named at index 1 of activity_000_classes. The home button of a screen starts Dashboard
 * and leaves the screen finishing.
 */
package com.zennerel.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

  @Test
  public void listsTheScreensAndOpensTheOneTapped() {
    Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
    ListView list = dashboard.getListView();
    String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
    // Twelve entries, with entry 1 showing the Audio195573 title.
    assertEquals(12, list.getCount());
    assertEquals(dashboard.getString(R.string.Audio195573_activity_title), list.getItemAtPosition(1));

    // The click needs a row view; it passes position 1 and id 1.
    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

    Intent started = Shadows.shadowOf(dashboard).getNextStartedActivity();
    assertEquals(classes[1], started.getComponent().getClassName());
  }

  @Test
  public void upFromAScreenGoesBackHome() {
    Audio195573 screen = new ScreenTestSupport().open(Audio195573.class);
    // The screen's action bar shows home as up.
    assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

    Shadows.shadowOf(screen).clickMenuItem(android.R.id.home);

    assertEquals(Dashboard.class.getName(),
        Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    // The screen is finishing after going up.
    assertTrue(screen.isFinishing());
  }
}
