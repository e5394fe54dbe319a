package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * A capacity demotion reported by the backend; [position] is required, the
 * person fields are optional.
 */
@Serializable
data class RemoteCapacityDemotion(
    val personId: String? = null,
    val displayName: String? = null,
    val position: Int,
)
