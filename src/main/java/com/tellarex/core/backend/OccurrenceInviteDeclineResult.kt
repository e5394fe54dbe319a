package com.tellarex.core.backend

/** Outcome of [OccurrenceInvitesClient.decline]. */
enum class OccurrenceInviteDeclineResult(val rawValue: String) {
    DECLINED("declined"),
    NO_INVITE("no_invite"),
    ALREADY_IN("already_in"),
    ;

    companion object {
        /**
         * Returns null for any string not matching an entry's rawValue.
         */
        fun parse(rawValue: String): OccurrenceInviteDeclineResult? =
            entries.firstOrNull { it.rawValue == rawValue }
    }
}
