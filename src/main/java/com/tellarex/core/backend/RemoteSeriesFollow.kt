/*
 * Serializable record of a user following a series, with a notification preference.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteSeriesFollow(
    val seriesId: String,
    val userId: String,
    val notificationsEnabled: Boolean,
)
