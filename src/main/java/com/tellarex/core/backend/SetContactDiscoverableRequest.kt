package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/** Toggles the discoverability opt-in. */
@Serializable
class SetContactDiscoverableRequest(
    val pEnabled: Boolean,
)
