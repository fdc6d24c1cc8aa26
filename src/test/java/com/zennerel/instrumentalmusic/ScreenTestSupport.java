package com.zennerel.instrumentalmusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a screen under Robolectric as the app runs it: opens it from the home screen, serves its
 * binds with the bound services, and hands each service it starts to the one instance of that
 * service, as the system does. Shared by the screens' tests.
 */
final class ScreenTestSupport {
  static final String CACHE_START = "com.zennerel.instrumentalmusic.AudioCache.action.START";

  final Application app = RuntimeEnvironment.getApplication();
  /** Every service intent handed on, in order. */
  final List<Intent> started = new ArrayList<>();
  private final Map<Class<?>, Service> services = new HashMap<>();
  /** The screen opened last, to turn it as a rotation does. */
  ActivityController<? extends Activity> screenController;

  ScreenTestSupport() {
    // Every track lasts 60000 ms, which the screens show as "1:00".
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    // Binds get the same instance that service() returns, so tests inspect the service the screen
    // is bound to.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        service(AudioService.class).onBind(null));
    // The cache service is served only for binds with the CACHE_START action.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(CACHE_START, null, app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
  }

  <T extends Service> T service(Class<T> type) {
    // One instance per class, made on first use and kept, as the system keeps a running service.
    return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
  }

  /** Opens the screen the way a user does: taps its row on the home screen. */
  <T extends Activity> T open(Class<T> screen) {
    Dashboard home = Robolectric.buildActivity(Dashboard.class).setup().get();
    ListView list = home.getListView();
    // The row index is the screen's place in the home screen's class list. A screen missing there
    // gives -1, and the click fails.
    int row = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
        .indexOf(screen.getName());
    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    // The activity is built from the intent the home screen started, so it gets the same extras as
    // in the app.
    ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
    screenController = controller;
    T activity = controller.get();
    run();
    return activity;
  }

  /** Runs the posted work and hands each started service its intent until none is left. */
  void run() {
    // At most 200 rounds, so services that keep starting each other cannot loop forever. Intents
    // left after that stay queued.
    for (int i = 0; i < 200; i++) {
      // Idling comes first because posted work may start the next service.
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      started.add(intent);
      start(intent);
    }
  }

  private void start(Intent intent) {
    try {
      Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
      // An IntentService's work runs here on this thread, so it is finished before the next round.
      // Other services get a start id that counts all intents so far.
      if (service instanceof IntentService) {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
      } else {
        service.onStartCommand(intent, 0, started.size());
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Runs the app until work on other threads (lookups, downloads) makes the condition true. */
  void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Up to 1000 rounds of 10 ms, about ten seconds, running posted results between sleeps.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      run();
    }
    assertTrue(condition.getAsBoolean());
  }

  /** The row views of a screen's track list. */
  static ListView rows(Activity activity) {
    // The list view sits inside the recycler. populateItems creates its rows so that getChildAt
    // finds them.
    ListView list = (ListView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
    shadowOf(list).populateItems();
    return list;
  }

  /** Long-presses a row and picks the context menu item with the given title. */
  void pickFromRowMenu(Activity activity, int position, int titleRes) {
    View row = rows(activity).getChildAt(position);
    row.performLongClick();
    run();
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    ListView items = menu.getListView();
    for (int i = 0; i < items.getCount(); i++) {
      // Every item whose text equals the title is clicked. If none matches, nothing is clicked.
      if (activity.getString(titleRes).equals(items.getItemAtPosition(i).toString())) {
        items.performItemClick(items.getChildAt(i), i, i);
      }
    }
    run();
  }
}
