/*
 * Runs the inherited screen-job tests on Audio195654 with "Harp", and checks that opening the
 * screen resets a cache flag set by hand.
 */
package com.zennerel.instrumentalmusic;

import org.junit.Test;

public class Audio195654Test extends ScreenJobsTest<Audio195654> {
  public Audio195654Test() {
    super(Audio195654.class, "Harp");
  }

  @Test
  public void openingSyncsTheCacheStatesWithTheCachedFiles() throws Exception {
    AudioCacheService cache = app.service(AudioCacheService.class);
    String uri = item(0).uri;
    // The flag is set directly; opening the screen is expected to reset it from what is cached on
    // disk.
    cache.setInCache(uri, true);

    app.open(Audio195654.class);

    app.waitFor(() -> !cache.getCacheItem(uri).inCache);
  }
}
