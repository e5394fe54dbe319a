/*
 * Lists the chronology confidence levels a HeadToHeadMeeting can carry, each paired with a fixed
 * string raw value.
 */
package com.tellarex.core.results

enum class MatchChronologyConfidence(val rawValue: String) {
    ROUND_TIMESTAMP("roundTimestamp"),
    SEQUENCE_ONLY("sequenceOnly"),
}
