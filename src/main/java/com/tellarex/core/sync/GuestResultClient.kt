package com.tellarex.core.sync

import com.tellarex.core.backend.GuestResultClaim
import com.tellarex.core.backend.GuestResultPage

/**
 * Seam over the guest result fetch/claim calls. [SupabaseSyncClient] is adapted
 * onto it by [asGuestResultClient].
 */
interface GuestResultClient {
    /**
     * Both calls key on the same guest token that the guest result link carries.
     */
    suspend fun claimGuestResult(token: String, playerName: String): GuestResultClaim
    suspend fun fetchGuestResult(token: String): GuestResultPage?
}
