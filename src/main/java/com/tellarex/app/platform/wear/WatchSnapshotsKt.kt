/*
 * Extension functions that copy engine matches and standings field by field into the watch payload
 * types used by WatchSnapshots.
 */
@file:JvmName("WatchSnapshotsKt")

package com.tellarex.app.platform.wear

import com.tellarex.engine.Match
import com.tellarex.engine.Standing
import com.tellarex.watchlink.WatchMatch
import com.tellarex.watchlink.WatchStanding

/**
 * Each pair is reduced to a list of player names.
 */
fun Match.watchMatch(): WatchMatch = WatchMatch(
    id = id,
    pair1Names = pair1.map { it.name },
    pair2Names = pair2.map { it.name },
    score1 = scoresPair1,
    score2 = scoresPair2,
)

fun Standing.watchStanding(): WatchStanding = WatchStanding(
    id = id,
    playerName = player.name,
    pointsFor = pointsFor,
    pointDiff = pointDiff,
    matchesWon = matchesWon,
)
