/*
 * Takes the second dot-separated segment of a token, base64url-decodes it and parses it as a JSON
 * object, returning null on any failure; the signature is never checked.
 */
package com.tellarex.core.auth

import com.tellarex.core.backend.backendJson
import java.util.Base64
import kotlinx.serialization.json.JsonObject

/** Local JWT payload reader. It is not trusted for authorization. */
object Jwt {
    fun payload(token: String): JsonObject? {
        val segments = token.split('.')
        if (segments.size < 2) return null
        val bytes = runCatching { Base64.getUrlDecoder().decode(segments[1]) }.getOrNull() ?: return null
        return runCatching { backendJson.parseToJsonElement(bytes.decodeToString()) as? JsonObject }.getOrNull()
    }
}
