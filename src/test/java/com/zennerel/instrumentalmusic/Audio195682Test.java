/*
 * Runs the inherited ScreenJobsTest tests on Audio195682, passing "Organ".
 */
package com.zennerel.instrumentalmusic;

public class Audio195682Test extends ScreenJobsTest<Audio195682> {
  public Audio195682Test() {
    super(Audio195682.class, "Organ");
  }
}
