package com.tellarex.core.live

import kotlinx.serialization.Serializable

// Request body for obtaining a live watch token for an occurrence.
@Serializable
internal class LiveWatchTokenRequest(val pOccurrenceId: String)
