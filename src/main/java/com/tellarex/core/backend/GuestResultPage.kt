/*
 * Parses the public guest-result page from a backend JSON object.
 */
package com.tellarex.core.backend

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The public guest-result page.
 */
data class GuestResultPage(val result: GuestTournamentPayload, val expiresAt: Instant?) {
    companion object {
        internal fun fromJson(element: JsonElement): GuestResultPage {
            val obj = element as? JsonObject ?: throw AuthServiceError.InvalidResponse
            val result = try {
                // The whole object, not a nested field, is decoded as the tournament payload, so
                // expires_at sits beside the result fields and is read on its own. Decode errors
                // become InvalidResponse.
                backendJson.decodeFromJsonElement<GuestTournamentPayload>(obj)
            } catch (_: IllegalArgumentException) {
                throw AuthServiceError.InvalidResponse
            }
            return GuestResultPage(result = result, expiresAt = SocialDates.parse(obj.string("expires_at")))
        }
    }
}
