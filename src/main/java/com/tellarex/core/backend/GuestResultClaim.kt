/*
 * Parses claimed guest-result links from backend JSON. fromJson needs an object with a share token
 * that canonicalUuid accepts, a player name and a result payload, and throws InvalidResponse if
 * any is missing. Both dates are optional. listFromJson applies fromJson to each row of an array.
 */
package com.tellarex.core.backend

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * One claimed guest-result link.
 */
data class GuestResultClaim(
    val shareToken: String,
    val playerName: String,
    val claimedAt: Instant?,
    val result: GuestTournamentPayload,
    val linkExpiresAt: Instant?,
) {
    companion object {
        internal fun fromJson(element: JsonElement): GuestResultClaim {
            val obj = element as? JsonObject ?: throw AuthServiceError.InvalidResponse
            // The stored token is the canonicalUuid form of share_token; a null from canonicalUuid
            // rejects the whole object.
            val token = canonicalUuid(obj.string("share_token"))
                ?: throw AuthServiceError.InvalidResponse
            val name = obj.string("player_name") ?: throw AuthServiceError.InvalidResponse
            val payload = obj["result"] ?: throw AuthServiceError.InvalidResponse
            val claimedAt = SocialDates.parse(obj.string("claimed_at"))
            // kotlinx SerializationException is an IllegalArgumentException, so payload decode
            // errors become InvalidResponse.
            val result = try {
                backendJson.decodeFromJsonElement<GuestTournamentPayload>(payload)
            } catch (_: IllegalArgumentException) {
                throw AuthServiceError.InvalidResponse
            }
            return GuestResultClaim(
                shareToken = token,
                playerName = name,
                claimedAt = claimedAt,
                result = result,
                linkExpiresAt = SocialDates.parse(obj.string("link_expires_at")),
            )
        }

        internal fun listFromJson(element: JsonElement): List<GuestResultClaim> {
            val array = element as? JsonArray ?: throw AuthServiceError.InvalidResponse
            // Rows that fail to parse are skipped instead of failing the whole list.
            return array.mapNotNull { row -> runCatching { fromJson(row) }.getOrNull() }
        }
    }
}
