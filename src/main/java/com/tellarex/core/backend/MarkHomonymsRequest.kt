package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Arguments for marking homonyms within an occurrence.
 */
@Serializable
public class MarkHomonymsRequest(
    public val pOccurrenceId: String,
    public val pNameKey: String,
)
