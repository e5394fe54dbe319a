package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Private, so only code in this file can create or encode it.
 */
@Serializable
private class SearchAccountsRequest(
    val pQuery: String,
)
