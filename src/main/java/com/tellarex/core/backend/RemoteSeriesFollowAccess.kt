/*
 * Serializable follow permissions for a series, with the policy and bell visibility derived from
 * its fields.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteSeriesFollowAccess(
    val policy: String,
    val canFollow: Boolean,
    val isFollowing: Boolean,
) {
    val followPolicy: SeriesFollowPolicy
        get() = SeriesFollowPolicy.parse(policy)

    /**
     * Existing followers keep the bell even when canFollow is false.
     */
    val showsBell: Boolean
        get() = canFollow || isFollowing
}
