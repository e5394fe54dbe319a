/*
 * Calls named backend RPCs through the shared SupabaseHttp to fetch a person's game, read and set
 * two boolean privacy settings, and report a person. Each method calls requireConfigured before
 * anything else. It then builds a JSON string body with buildJsonObject, using keys that start
 * with p_, and sends it with rpc or rpcReturning. Replies are parsed with backendJson, and parse
 * failures are raised as AuthServiceError.InvalidResponse rather than as serialization exceptions.
 */
package com.tellarex.core.backend

import com.tellarex.core.results.OnePadelPersonGame
import com.tellarex.engine.PersonID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabasePersonGameClient(private val http: SupabaseHttp) : PersonGameClient, ReportClient, HideFromStrangersClient {
    override suspend fun fetchPersonGame(personId: PersonID): OnePadelPersonGame? {
        http.requireConfigured()
        val body =
            buildJsonObject { put("p_person_id", personId.rawValue.uuidParam()) }.toString()

        val reply = http.rpcReturning("get_person_game", body)
        // Decode failures from kotlinx.serialization are IllegalArgumentException subclasses, so
        // this catch turns a malformed reply into InvalidResponse.
        val decoded = try {
            backendJson.decodeFromString(RemotePersonGame.serializer(), reply)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        // A well-formed reply whose game is null returns null to the caller.
        return decoded.game
    }

    override suspend fun gameVisibleSetting(): Boolean {
        http.requireConfigured()
        // The RPC takes no arguments, so the body is an empty JSON object.
        val reply = http.rpcReturning("game_visible_setting", "{}")
        return bool(reply)
    }

    override suspend fun setGameVisible(enabled: Boolean) {
        http.requireConfigured()
        val body =
            buildJsonObject {
                put("p_enabled", enabled)
            }.toString()

        http.rpc("set_game_visible", body)
    }

    override suspend fun reportPerson(
        personId: PersonID,
        reason: OnePadelReportReason,
        details: String?,
        alsoBlock: Boolean,
    ) {
        http.requireConfigured()
        val body =
            buildJsonObject {
                put("p_person_id", personId.rawValue.uuidParam())
                put("p_reason", reason.rawValue)
                // A null details value is sent as an explicit JSON null, so every report body
                // contains the p_details key.
                if (details != null) put("p_details", details) else put(
                    "p_details",
                    JsonNull
                )
                put("p_also_block", alsoBlock)
            }.toString()

        http.rpc("report_person", body)
    }

    override suspend fun hideFromStrangersSetting(): Boolean {
        http.requireConfigured()
        val reply = http.rpcReturning("hide_from_strangers_setting", "{}")
        return bool(reply)
    }

    override suspend fun setHideFromStrangers(enabled: Boolean) {
        http.requireConfigured()
        val body =
            buildJsonObject {
                put("p_enabled", enabled)
            }.toString()

        http.rpcReturning("set_hide_from_strangers", body)
    }

    /** Parses an RPC reply that is a bare JSON boolean literal. */
    private fun bool(reply: String): Boolean {
        val value = try {
            (backendJson.parseToJsonElement(reply) as JsonPrimitive).booleanOrNull
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        // A parsed literal that is not a boolean, such as the reply null, gives a null value here
        // and is also raised as InvalidResponse.
        return value ?: throw AuthServiceError.InvalidResponse
    }
}
