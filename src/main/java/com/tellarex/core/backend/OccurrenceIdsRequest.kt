package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/** Request body carrying a list of occurrence ids. */
@Serializable
class OccurrenceIdsRequest(val pOccurrenceIds: List<String>)
