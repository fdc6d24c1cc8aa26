package com.zennerel.instrumentalmusic;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes so that each PendingIntent the screens make stays distinct. */
public class RequestCodes {

  private static final AtomicInteger lastCode = new AtomicInteger();

  public static int next() {
    // The first code is 1; codes are unique only within one process.
    return lastCode.incrementAndGet();
  }
}
