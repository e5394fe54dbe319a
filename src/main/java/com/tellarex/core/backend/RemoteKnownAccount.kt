/*
 * Serializable person record: required identifier, plus optional name and photo that default to
 * null.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
class RemoteKnownAccount(
    val personId: String,
    val displayName: String? = null,
    val photoUrl: String? = null,
)
