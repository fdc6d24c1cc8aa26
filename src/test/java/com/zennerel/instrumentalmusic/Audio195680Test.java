/*
 * Runs the inherited ScreenJobsTest tests on Audio195680, passing "Trumpet".
 */
package com.zennerel.instrumentalmusic;

public class Audio195680Test extends ScreenJobsTest<Audio195680> {
  public Audio195680Test() {
    super(Audio195680.class, "Trumpet");
  }
}
