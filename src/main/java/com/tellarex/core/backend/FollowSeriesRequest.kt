package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/** Request body for following a series; [pShareToken] is optional. */
@Serializable
internal class FollowSeriesRequest(
    val pSeriesId: String,
    val pShareToken: String? = null,
    val pNotificationsEnabled: Boolean,
)
