/*
 * Serializable summary of a recent result holding a podium and optional full table of ranked
 * places, each place able to derive player identities from its name.
 */
package com.tellarex.watchlink

import kotlinx.serialization.Serializable

@Serializable
data class WatchRecentResult(
    val id: String,
    val title: String,
    val dateEpochMillis: Long,
    val formatName: String,
    val playerCount: Int,
    val podium: List<Place>,
    val viewerRank: Int? = null,
    val shareURL: String,
    val table: List<Place> = emptyList()
) {
    @Serializable
    data class Place(
        val rank: Int,
        val name: String,
        val detail: String,
        val players: List<WatchPlayerIdentity>? = null
    ) {
        /**
         * Null or empty players both fall back to a one-element list built from name, so this is
         * never empty.
         */
        val resolvedPlayers: List<WatchPlayerIdentity>
            get() = players?.takeIf { it.isNotEmpty() } ?: listOf(WatchPlayerIdentity(name))
    }

    companion object {
        const val PAYLOAD_LIMIT = 5
        const val TABLE_LIMIT = 12
    }
}
