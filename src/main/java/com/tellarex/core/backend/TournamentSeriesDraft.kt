/*
 * Holds a series' title, time zone and optional schedule rule; the id defaults to a new
 * identifier.
 */
package com.tellarex.core.backend

import com.tellarex.engine.newIdentifier

data class TournamentSeriesDraft(
    val id: String = newIdentifier(),
    val title: String,
    val scheduleRule: String? = null,
    val timeZoneIdentifier: String,
)
