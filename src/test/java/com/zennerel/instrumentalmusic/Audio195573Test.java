/*
 * Runs the inherited ScreenJobsTest tests on Audio195573, passing "Guitar".
 */
package com.zennerel.instrumentalmusic;

public class Audio195573Test extends ScreenJobsTest<Audio195573> {
  public Audio195573Test() {
    super(Audio195573.class, "Guitar");
  }
}
