/*
 * Internal serializable request that sets a new start string for one occurrence; pScheduleRule is
 * nullable and defaults to null.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
internal class RescheduleFutureOccurrenceRequest(
    val pOccurrenceId: String,
    val pStartsAt: String,
    val pScheduleRule: String? = null,
)
