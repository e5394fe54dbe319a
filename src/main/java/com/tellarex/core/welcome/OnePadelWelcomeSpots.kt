package com.tellarex.core.welcome

/** How many spots a preview leaves, phrased the way the welcome screen says it. */
public sealed interface OnePadelWelcomeSpots {
  public data object Full : OnePadelWelcomeSpots

  public data object One : OnePadelWelcomeSpots

  /**
   * Holds spotsLeft as given; Invitation.spots builds it only when not full and not one.
   */
  public data class Many(val count: Int) : OnePadelWelcomeSpots
}
