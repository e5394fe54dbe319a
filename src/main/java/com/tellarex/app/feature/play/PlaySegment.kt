package com.tellarex.app.feature.play

/** Las listas de Juega: lo que te queda, lo que ya jugaste y lo que organizas. */
internal enum class PlaySegment { Upcoming, Past, Organized }
