package com.zennerel.instrumentalmusic;

import android.app.Service;
import android.os.Binder;
import java.lang.ref.WeakReference;

/** Binder that AudioService and AudioCacheService return, holding the bound service. */
public class ServiceBinder<S extends Service> extends Binder {
  public final WeakReference<S> serviceReference;

  public ServiceBinder(S service) {
    // Weak, so the binder does not keep the service alive; get() can return null.
    serviceReference = new WeakReference<>(service);
  }
}
