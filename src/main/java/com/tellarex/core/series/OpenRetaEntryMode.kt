package com.tellarex.core.series

/** Who's let in and how. Reads are tolerant: [parse] treats an unknown or missing value as
 * confirmation. */
enum class OpenRetaEntryMode(val rawValue: String) {
    /** the organizer confirms each request; the fallback for unknown values */
    CONFIRM("confirm"),
    /** joining takes effect at once */
    INSTANT("instant");

    companion object {
        /**
         * Matching is exact and case-sensitive, so null, "Instant" or any other string gives
         * CONFIRM.
         */
        fun parse(rawValue: String?) = entries.firstOrNull { it.rawValue == rawValue } ?: CONFIRM
    }
}
