package com.tellarex.core.backend

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** JSON request body. */
internal fun String.jsonBody(): RequestBody = encodeToByteArray().toRequestBody("application/json".toMediaType())

/** The {message, code} fields of a PostgREST error body. Null when the text is not a JSON object or
 *  when either field is present but not a string; an absent or null field stays null in the result. */
internal fun postgrestErrorBody(text: String): PostgrestErrorBody? {
    // Any text that is not a JSON object, including empty text, yields null here, and the caller
    // then falls back to the raw reply text.
    val obj = parseObject(text) ?: return null
    val message = postgrestErrorBodyField(obj, "message").getOrElse { return null }
    val code = postgrestErrorBodyField(obj, "code").getOrElse { return null }
    return PostgrestErrorBody(message, code)
}

/** Optional string field: absent or null → success(null), string → success(value),
 *  any other JSON value → failure. */
private fun postgrestErrorBodyField(obj: JsonObject, key: String): Result<String?> {
    val element = obj[key] ?: return Result.success(null)
    if (element is JsonNull) return Result.success(null)
    // Arrays and nested objects are not primitives, so a field holding one rejects the whole body.
    val primitive = element as? JsonPrimitive ?: return Result.failure(SerializationException())
    // Numbers and booleans are primitives but not strings, so {"code": 202} fails rather than
    // turning into "202".
    if (primitive.isString) return Result.success(primitive.content)
    return Result.failure(SerializationException())
}

/** The error to throw for a failed call. PGRST202 → `FeatureNotDeployed`; otherwise a server error
 *  carrying the body's `message` when it is a non-empty string, else the raw reply text. */
internal fun postgrestError(reply: HttpReply): Exception {
    val body = postgrestErrorBody(reply.text)
    return if (body?.code == "PGRST202") {
        SocialSyncError.FeatureNotDeployed
    } else {
        // An empty message counts as missing, so the raw reply text is used instead.
        AuthServiceError.Server(body?.message?.ifEmpty { null } ?: reply.text)
    }
}

/** Await an OkHttp call, delivering the HTTP reply; cancelling the coroutine cancels the call. */
internal suspend fun Call.await(): HttpReply = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    // The cancellation handler is registered before enqueueing, so a cancel that races the start
    // still reaches the call.
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                // The body is read in full here, and `use` closes the response even when reading
                // throws.
                val reply = response.use { HttpReply(it.code, it.body.bytes()) }
                continuation.resume(reply)
            } catch (e: IOException) {
                continuation.resumeWithException(e)
            }
        }
    })
}

private const val QUERY_SAFE = "-._~!\$'()*,;:@/?"
private const val HEX = "0123456789ABCDEF"

/** Percent-encodes a query value: ASCII letters, digits and the characters in [QUERY_SAFE] pass through;
 *  every other byte of the UTF-8 encoding, including all non-ASCII bytes, is escaped. */
internal fun queryEncode(value: String): String {
    val out = StringBuilder()
    for (b in value.encodeToByteArray()) {
        val c = b.toInt().toChar()
        // A negative byte belongs to a multibyte UTF-8 sequence, so it is never passed through,
        // even if its char value happens to be a letter.
        if (b >= 0 && (c.isLetterOrDigit() || c in QUERY_SAFE)) {
            out.append(c)
        } else {
            // Takes the high and low nibble of the byte. A sign-extended negative byte still
            // yields the right digits: "é" is C3 A9 and becomes "%C3%A9", and a space becomes
            // "%20".
            out.append('%').append(HEX[(b.toInt() shr 4) and 0xF]).append(HEX[b.toInt() and 0xF])
        }
    }
    return out.toString()
}
