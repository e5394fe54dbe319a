package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Internal, so only this module can create or encode it.
 */
@Serializable
internal class SearchAccountsRequest(
    val pQuery: String,
)
