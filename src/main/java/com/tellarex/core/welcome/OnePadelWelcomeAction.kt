package com.tellarex.core.welcome

/**
 * Picked by Invitation.action; a PAST status always maps to CREATE_ACCOUNT, whatever spotsLeft
 * says.
 */
public enum class OnePadelWelcomeAction {
  /** Upcoming game with a spot left: the one job is joining it. */
  JOIN,

  /** Game that exists but has no room: ask for a spot. */
  REQUEST_SPOT,

  /** Past game: can't join, can't request — just make an account. */
  CREATE_ACCOUNT,
}
