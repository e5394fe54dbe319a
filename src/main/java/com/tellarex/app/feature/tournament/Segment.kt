package com.tellarex.app.feature.tournament

/** Sections of the tournament detail screen. */
internal enum class Segment { Summary, Matches, Standings }
