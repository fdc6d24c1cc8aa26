/*
 * Runs the inherited ScreenJobsTest tests on Audio195596, passing "Violin".
 */
package com.zennerel.instrumentalmusic;

public class Audio195596Test extends ScreenJobsTest<Audio195596> {
  public Audio195596Test() {
    super(Audio195596.class, "Violin");
  }
}
