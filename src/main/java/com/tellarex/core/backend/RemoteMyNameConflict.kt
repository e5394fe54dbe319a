/*
 * Holds one occurrence's name conflict as kotlinx-serializable data; its kind field is encoded
 * through a custom serializer.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteMyNameConflict(
    val occurrenceId: String,
    val nameKey: String,
    val displayName: String,
    @Serializable(with = OccurrenceNameConflictKindSerializer::class)
    val kind: OccurrenceNameConflictKind,
    val memberCount: Int,
)
