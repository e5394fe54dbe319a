package com.tellarex.core.backend

import java.time.Instant
import java.time.OffsetDateTime

/**
 * ISO-8601 string to [Instant] conversion for the social-graph wire types.
 */
object SocialDates {
    /** Parses an ISO-8601 offset date-time string; `null` for null/empty/invalid. */
    fun parse(iso: String?): Instant? = if (iso.isNullOrEmpty()) null
    else runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
}
