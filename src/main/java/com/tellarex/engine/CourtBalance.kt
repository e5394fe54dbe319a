package com.tellarex.engine

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pure court-balance helpers: decide how many rounds to generate so everyone
 * ends up with the same number of matches.
 */
object CourtBalance {

    /** Courts that can be filled with 4 players each. Never below 1. */
    fun allCourts(playerCount: Int): Int = max(1, playerCount / 4)

    /** Smallest round count that keeps every player on the same match count. */
    fun equalizingStep(playerCount: Int, courts: Int): Int {
        if (playerCount <= 0 || courts <= 0) return 1
        // With capped courts, idle players cycle fairly every round.
        val playing = min(courts, allCourts(playerCount)) * 4
        // Rounds needed for playing × rounds to be a multiple of playerCount. For example, 10
        // players on 2 courts gives 8 playing and gcd 2, so 5 rounds give 40 slots and 4 matches
        // each.
        return playerCount / gcd(playerCount, playing)
    }

    /**
     * Round `base` down to the equalizing step; if it falls below one full
     * step, use `fallback` instead (at least 1).
     */
    fun equalizedRounds(base: Int, fallback: Int, playerCount: Int, courts: Int): Int {
        val step = equalizingStep(playerCount, courts)
        if (base < step) return max(1, fallback)
        return (base / step) * step
    }

    /**
     * Players (of `playerCount`) left out of the fair state when `rounds` rounds
     * are generated — 0 when the round count already balances the load.
     */
    fun playersWithFewerMatches(playerCount: Int, courts: Int, rounds: Int): Int {
        if (playerCount <= 0 || courts <= 0 || rounds <= 0) return 0
        // Fewer than 4 players gives 0 playing, so the result is 0.
        val courtMax = playerCount / 4 * 4
        val playing = min(courts * 4, courtMax)
        if (playing >= playerCount) return 0
        // These are slots left after whole cycles. For example, 10 players with 8 playing over 3
        // rounds gives 24 % 10 = 4, so 6 players have fewer matches.
        val surplus = (playing * rounds) % playerCount
        return if (surplus == 0) 0 else playerCount - surplus
    }

    /** Count of `players` with fewer matches than the busiest player: 0 = balanced. */
    fun playersWithFewerMatches(players: List<Player>, rounds: List<Round>): Int {
        if (players.isEmpty()) return 0
        val gamesPerPlayer = players.associate { it.id to 0 }.toMutableMap()
        // Players appearing in matches but not in `players` are ignored.
        rounds.forEach { round ->
            round.matches.forEach { match ->
                (match.pair1 + match.pair2).forEach { player ->
                    gamesPerPlayer.computeIfPresent(player.id) { _, n -> n + 1 }
                }
            }
        }
        val maxGames = gamesPerPlayer.values.maxOrNull() ?: 0
        // With no rounds every count is 0, so this returns 0.
        return gamesPerPlayer.values.count { it < maxGames }
    }

    private fun gcd(a: Int, b: Int): Int {
        var x = abs(a)
        var y = abs(b)
        while (y != 0) {
            val t = x % y
            x = y
            y = t
        }
        // gcd(0, 0) is 0; raising it to 1 keeps the caller's division safe.
        return max(1, x)
    }
}
