/*
 * Carries the number of players who have fewer matches.
 */
package com.tellarex.core.organizer

data class MatchBalanceNotice(val playersWithFewerMatches: Int)
