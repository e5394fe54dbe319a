package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/** Carries the caller's contacts-share token. */
@Serializable
class ShareTokenRequest(
    val pShareToken: String,
)
