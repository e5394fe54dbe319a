/*
 * Serializable record naming a hidden person by id, with a required reason string.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
class RemoteHiddenPerson(
    val personId: String,
    val reason: String,
)
