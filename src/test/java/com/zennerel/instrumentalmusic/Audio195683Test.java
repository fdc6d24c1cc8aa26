/*
 * Runs the inherited ScreenJobsTest tests on Audio195683, passing "Drums".
 */
package com.zennerel.instrumentalmusic;

public class Audio195683Test extends ScreenJobsTest<Audio195683> {
  public Audio195683Test() {
    super(Audio195683.class, "Drums");
  }
}
