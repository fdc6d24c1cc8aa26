/*
 * Serves as the base for each screen. onCreate runs the platform setup, then the subclass's
 * setContentView hook. Then, if the action bar exists and the subclass enables the toolbar, it
 * shows Up exactly when isParentReachable says so. Pressing Home with a reachable parent reopens
 * the parent and finishes this screen. The abstract hooks let each screen supply its titles, type,
 * parents and colors.
 */
package com.zennerel.instrumentalmusic;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: calls the screen's content hook, sets the action bar title and shows Up
 * when the parent named in the manifest can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Tells whether an activity has a parent to go up to. */
  public static class NavigationHelper {
    /**
     * The theme argument is not read; the answer depends only on whether the platform can build a
     * parent intent for the activity.
     */
    public boolean isParentReachable(Activity activity, String theme) {
      return activity.getParentActivityIntent() != null;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getActionBar();
    if (actionBar != null && isToolbarEnabled()) {
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  protected abstract void setContentView();

  protected void setToolbarTitle(int titleRes) {
    setTitle(titleRes);
  }

  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      // CLEAR_TOP reuses a parent already on the back stack rather than stacking a new copy, and
      // finish then drops this screen.
      startActivity(getParentActivityIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void onDelayedAdLoad() {
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  protected abstract void onToolbarSwatchReady(int background, int foreground);
}
