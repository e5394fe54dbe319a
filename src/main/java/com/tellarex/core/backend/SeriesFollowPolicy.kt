package com.tellarex.core.backend

/**
 * Who a series' new dates mirror to: `open` mirrors to every member, `invited`
 * keeps new dates to the people invited to each occurrence.
 */
enum class SeriesFollowPolicy(val rawValue: String) {
    /**
     * rawValue must match the server string exactly; parse compares case-sensitively, and any
     * mismatch becomes OPEN.
     */
    OPEN("open"),
    INVITED("invited");

    companion object {
        /**
         * Parses the server string; an absent or unknown value falls back to
         * `OPEN`.
         */
        fun parse(rawValue: String?): SeriesFollowPolicy =
            entries.firstOrNull { it.rawValue == rawValue } ?: OPEN
    }
}
