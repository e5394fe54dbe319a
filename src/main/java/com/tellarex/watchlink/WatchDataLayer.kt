package com.tellarex.watchlink

/**
 * Data Layer wire constants shared by both sides of the bridge: the paths
 * that carry snapshots, commands, acks and workouts, plus the capability
 * names used for reachability discovery.
 */
object WatchDataLayer {
    /**
     * Every path below shares this prefix.
     */
    const val PATH_PREFIX = "/onepadel"

    const val SNAPSHOT_PATH = "$PATH_PREFIX/snapshot"
    /** Each workout gets its own path below this prefix; see [workoutPath]. */
    const val WORKOUT_PATH_PREFIX = "$PATH_PREFIX/workout"
    const val ACK_PATH = "$PATH_PREFIX/ack"
    const val COMMAND_PATH = "$PATH_PREFIX/command"

    /** Advertised by the phone app. */
    const val PHONE_CAPABILITY = "onepadel_phone"
    /** Advertised by the watch app. */
    const val WATCH_CAPABILITY = "onepadel_watch"

    /** Upper bound for a single payload, in bytes. */
    const val PAYLOAD_BUDGET_BYTES = 90_000

    const val ACK_TIMEOUT_MILLIS = 10_000L

    /**
     * The ID is appended as given; it is not escaped.
     */
    fun workoutPath(workoutID: String): String = "$WORKOUT_PATH_PREFIX/$workoutID"
}
