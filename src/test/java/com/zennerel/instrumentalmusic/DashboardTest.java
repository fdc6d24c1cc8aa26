package com.zennerel.instrumentalmusic;

import static org.junit.Assert.assertEquals;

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
    assertEquals(12, list.getCount());
    assertEquals(dashboard.getString(R.string.Audio195573_activity_title), list.getItemAtPosition(1));

    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

    Intent started = Shadows.shadowOf(dashboard).getNextStartedActivity();
    assertEquals(classes[1], started.getComponent().getClassName());
  }
}
