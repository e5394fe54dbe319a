/*
 * Wraps a SupabaseSyncClient in an anonymous GuestResultClient whose two methods hand their
 * arguments unchanged to the client's own methods.
 */
package com.tellarex.core.sync

import com.tellarex.core.backend.GuestResultClaim
import com.tellarex.core.backend.GuestResultPage
import com.tellarex.core.backend.SupabaseSyncClient

/** Adapts the concrete [SupabaseSyncClient] onto the [GuestResultClient] seam. */
fun SupabaseSyncClient.asGuestResultClient(): GuestResultClient = object : GuestResultClient {
    // The qualified receiver is required: an unqualified call here would resolve to this override
    // and recurse forever.
    override suspend fun fetchGuestResult(token: String): GuestResultPage? =
        this@asGuestResultClient.fetchGuestResult(token)

    // Results and exceptions from the client pass through untouched, since nothing is caught or
    // mapped.
    override suspend fun claimGuestResult(token: String, playerName: String): GuestResultClaim =
        this@asGuestResultClient.claimGuestResult(token, playerName)
}
