/*
 * Runs the inherited ScreenJobsTest tests on Audio195410, passing "Piano".
 */
package com.zennerel.instrumentalmusic;

public class Audio195410Test extends ScreenJobsTest<Audio195410> {
  public Audio195410Test() {
    super(Audio195410.class, "Piano");
  }
}
