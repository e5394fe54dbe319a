/*
 * Holds a share token, a player name and an optional expiry; the link counts as live only while
 * that expiry is non-null and strictly later than the given time.
 */
package com.tellarex.core.results

data class GuestClaimOrigin(
    val shareToken: String,
    val playerName: String,
    val linkExpiresAtEpochMillis: Long?
) {
    fun isLinkLive(nowEpochMillis: Long): Boolean {
        return linkExpiresAtEpochMillis != null && linkExpiresAtEpochMillis > nowEpochMillis
    }
}
