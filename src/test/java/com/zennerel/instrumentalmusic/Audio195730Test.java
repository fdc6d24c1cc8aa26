/*
 * Runs the inherited ScreenJobsTest tests on Audio195730, passing "Accordion".
 */
package com.zennerel.instrumentalmusic;

public class Audio195730Test extends ScreenJobsTest<Audio195730> {
  public Audio195730Test() {
    super(Audio195730.class, "Accordion");
  }
}
