package com.tellarex.core.backend

import com.tellarex.engine.newIdentifier
import java.time.Instant

/** A draft of a single tournament occurrence within a series. */
data class TournamentOccurrenceDraft(
    val id: String = newIdentifier(),
    val seriesId: String,
    val startsAt: Instant,
    val timeZoneIdentifier: String,
    val capacity: Int,
)
