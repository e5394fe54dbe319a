package com.tellarex.app.feature.tournament

/** Sections of the tournament detail screen. */
private enum class Segment { Summary, Matches, Standings }
