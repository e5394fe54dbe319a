package com.tellarex.core.series

import java.time.Instant
import java.time.ZoneId

/**
 * The local windows offered in the open retas list.
 */
enum class OpenRetasPeriod {
  TODAY,
  WEEK,
  MONTH;

  /**
   * From [now] to local midnight in [zone] 1, 7 or 31 days after today.
   */
  fun range(now: Instant, zone: ZoneId): Pair<Instant, Instant> {
    val today = now.atZone(zone).toLocalDate().atStartOfDay(zone)
    val days = when (this) {
      TODAY -> 1L
      WEEK -> 7L
      MONTH -> 31L
    }
    // Starts at now, not midnight. At 22:00, TODAY spans two hours and WEEK ends at midnight seven
    // days on.
    return now to today.plusDays(days).toInstant()
  }
}
