/*
 * Serializable holder of two required strings; as a plain class, not a data class, equality is by
 * reference.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
class RenameManualEntryRequest(
    val pEntryId: String,
    val pDisplayName: String,
)
