/*
 * Runs the inherited ScreenJobsTest tests on Audio195660, passing "Saxophone".
 */
package com.zennerel.instrumentalmusic;

public class Audio195660Test extends ScreenJobsTest<Audio195660> {
  public Audio195660Test() {
    super(Audio195660.class, "Saxophone");
  }
}
