package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Arguments for matching contact hashes.
 */
@Serializable
public class MatchContactHashesRequest(
    public val pHashes: List<String>,
)
