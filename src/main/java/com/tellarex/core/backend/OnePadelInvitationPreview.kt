/*
 * Holds a display summary of one invitation: its start as an instant plus a zone, its seat counts
 * and a status read from a raw string.
 */
package com.tellarex.core.backend

import java.time.Instant
import java.time.ZoneId

data class OnePadelInvitationPreview(
    val organizerFirstName: String,
    val organizerPhotoUrl: String?,
    val title: String,
    val startsAt: Instant,
    val zone: ZoneId,
    val venueName: String?,
    val formatKey: String?,
    val capacity: Int,
    val goingCount: Int,
    val spotsLeft: Int,
    val status: Status,
) {
    enum class Status(val rawValue: String) {
        OPEN("open"),
        FULL("full"),
        PAST("past"),
        CANCELLED("cancelled"),
        ;

        companion object {
            /** A missing value means [OPEN]; an unknown one gives null. */
            fun parse(raw: String?): Status? {
                if (raw == null) return OPEN
                // The match compares rawValue exactly, so case matters: "full" gives FULL but
                // "Full" gives null.
                return entries.firstOrNull { it.rawValue == raw }
            }
        }
    }
}
