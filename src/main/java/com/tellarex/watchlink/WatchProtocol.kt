package com.tellarex.watchlink

/**
 * The round sentinel -1 cannot clash with any non-negative round index.
 */
object WatchProtocol {
    /** Protocol version. */
    const val VERSION: Int = 1

    /** Sentinel value for "no round known". */
    const val UNKNOWN_ROUND_INDEX: Int = -1

    /** Sentinel value for "no tournament known". */
    const val UNKNOWN_TOURNAMENT_ID: String = "00000000-0000-0000-0000-000000000000"
}
