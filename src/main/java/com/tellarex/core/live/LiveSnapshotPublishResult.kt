package com.tellarex.core.live

import kotlinx.serialization.Serializable

/** Resultado de un publish: si se aplicó y el snapshot resultante. */
@Serializable
data class LiveSnapshotPublishResult(
    val applied: Boolean,
    val snapshot: LiveSnapshot,
)
