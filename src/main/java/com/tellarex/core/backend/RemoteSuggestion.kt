/*
 * Internal serializable record keyed by personId; its other three fields default to null when
 * absent.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
internal class RemoteSuggestion(
    val personId: String,
    val displayName: String? = null,
    val photoUrl: String? = null,
    val reason: String? = null,
)
