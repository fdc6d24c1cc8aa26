// Stand-in for the support library's LocalBroadcastManager (not served by the registries):
// broadcasts within the process, matched by IntentFilter and delivered on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

  private static LocalBroadcastManager instance;

  private final Context appContext;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<Object[]> registrations = new ArrayList<>();

  private LocalBroadcastManager(Context context) {
    appContext = context;
  }

  public static synchronized LocalBroadcastManager getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    // The support library keeps its first instance for the whole process, but this stub swaps in a
    // new, empty one whenever the application context differs.
    if (instance == null || instance.appContext != appContext) {
      instance = new LocalBroadcastManager(appContext);
    }
    return instance;
  }

  public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    registrations.add(new Object[] {receiver, filter});
  }

  public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
    registrations.removeIf(registration -> registration[0] == receiver);
  }

  public synchronized boolean sendBroadcast(final Intent intent) {
    final List<BroadcastReceiver> receivers = new ArrayList<>();
    for (Object[] registration : registrations) {
      IntentFilter filter = (IntentFilter) registration[1];
      if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
          intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
        receivers.add((BroadcastReceiver) registration[0]);
      }
    }
    if (receivers.isEmpty()) {
      return false;
    }
    mainHandler.post(() -> {
      for (BroadcastReceiver receiver : receivers) {
        synchronized (LocalBroadcastManager.this) {
          if (registrations.stream().noneMatch(registration -> registration[0] == receiver)) {
            continue;
          }
        }
        receiver.onReceive(appContext, intent);
      }
    });
    return true;
  }
}
