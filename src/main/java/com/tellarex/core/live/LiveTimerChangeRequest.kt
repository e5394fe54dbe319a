/*
 * Holds one requested live-timer action for an occurrence round, with optional millisecond values
 * that default to null.
 */
package com.tellarex.core.live

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, so these constructor property names are the
 * encoded field names.
 */
@Serializable
internal class LiveTimerChangeRequest(
    val pOccurrenceId: String,
    val pRoundIndex: Int,
    val pAction: String,
    val pDurationMs: Long? = null,
    val pDeltaMs: Long? = null,
    val pRemainingMs: Long? = null,
)
