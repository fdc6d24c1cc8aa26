/*
 * Runs the inherited ScreenJobsTest tests on Audio195644, passing "Cello".
 */
package com.zennerel.instrumentalmusic;

public class Audio195644Test extends ScreenJobsTest<Audio195644> {
  public Audio195644Test() {
    super(Audio195644.class, "Cello");
  }
}
