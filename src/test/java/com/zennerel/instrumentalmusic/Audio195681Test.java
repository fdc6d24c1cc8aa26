/*
 * Runs the inherited ScreenJobsTest tests on Audio195681, passing "Clarinet".
 */
package com.zennerel.instrumentalmusic;

public class Audio195681Test extends ScreenJobsTest<Audio195681> {
  public Audio195681Test() {
    super(Audio195681.class, "Clarinet");
  }
}
