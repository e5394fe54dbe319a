package com.tellarex.core.backend

/** Whether a player is marked as a friend. */
enum class OnePadelFriendMarkState(val rawValue: String) {
    ADDED("added"),
    REMOVED("removed");

    companion object {
        /**
         * Null or unrecognised raw values give null rather than throwing.
         */
        fun fromRawValue(raw: String?): OnePadelFriendMarkState? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
