/*
 * Internal serializable payload pairing a person id with a display name.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
internal class ResolveOrLinkPersonRequest(
    val pPersonId: String,
    val pDisplayName: String,
)
