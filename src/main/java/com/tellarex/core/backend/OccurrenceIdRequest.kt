package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/** Request body carrying a single occurrence id. */
@Serializable
class OccurrenceIdRequest(val pOccurrenceId: String)
