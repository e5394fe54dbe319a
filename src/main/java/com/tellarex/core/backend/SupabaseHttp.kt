package com.tellarex.core.backend

import com.tellarex.core.auth.AuthStore
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.serialization.json.JsonArray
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

/** Shared HTTP plumbing for the Supabase API, every call authorized with the
 * freshest token available. */
class SupabaseHttp(
    val config: BackendConfig,
    val client: OkHttpClient,
    val auth: AuthStore,
) {

    val refresher = SupabaseSessionRefresher(this)

    fun requireConfigured() {
        if (!config.isConfigured) throw AuthServiceError.NotConfigured
    }

    fun url(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
    ): HttpUrl {
        // A malformed base URL or path surfaces as InvalidResponse instead of toHttpUrl's
        // IllegalArgumentException.
        val base = runCatching { (config.supabaseUrl + path).toHttpUrl() }
            .getOrElse { throw AuthServiceError.InvalidResponse }
        if (query.isEmpty()) return base
        return base.newBuilder().apply {
            // The value is encoded by queryEncode first; the encoded variant keeps OkHttp from
            // encoding it a second time.
            query.forEach { (name, value) -> addEncodedQueryParameter(name, queryEncode(value)) }
        }.build()
    }

    fun request(path: String, query: List<Pair<String, String>> = emptyList()) =
        Request.Builder()
            .url(url(path, query))
            .header("apikey", config.supabaseAnonKey)

    suspend fun execute(request: Request): HttpReply = client.newCall(request).await()

    /** Sends an authorized request, recovering from exactly one 401 with a
     * token refresh. */
    suspend fun executeAuthorized(builder: Request.Builder): HttpReply {
        // Remembered so a concurrent refresh can be told apart from a stale token after a 401.
        val sent = bearerToken()
        val reply = execute(builder.header("Authorization", "Bearer $sent").build())
        // Without a refresh token there is nothing to recover with, so the 401 reaches the caller
        // unchanged.
        if (reply.code != 401 || auth.refreshToken == null) return reply
        // Another request may already have refreshed while this one was in
        // flight; its fresh token is as good as a new refresh.
        if (bearerToken() == sent && !refresher.refresh()) return reply
        // header() replaces the earlier Authorization value, so the reused builder carries only
        // the current token, whether this call or another request refreshed it.
        return execute(builder.header("Authorization", "Bearer ${bearerToken()}").build())
    }

    /** Signed-in access token, or the anon key when there is none. */
    private fun bearerToken(): String = auth.currentAccessToken ?: config.supabaseAnonKey

    suspend fun postRows(table: String, json: String, upsert: Boolean) {
        val builder = request("/rest/v1/$table")
            .header("Content-Type", "application/json")
            .header("Prefer", if (upsert) "resolution=merge-duplicates,return=minimal" else "return=minimal")
            .post(jsonBody(json))
        executeAuthorized(builder).requireSuccess()
    }

    suspend fun rpc(function: String, json: String) {
        val builder = request("/rest/v1/rpc/$function")
            .header("Content-Type", "application/json")
            .post(jsonBody(json))
        executeAuthorized(builder).requireSuccess()
    }

    suspend fun rpcReturning(
        function: String,
        json: String,
        mapError: (HttpReply) -> Exception = { postgrestError(it) },
    ): String {
        val builder = request("/rest/v1/rpc/$function")
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(jsonBody(json))
        return executeAuthorized(builder).requireSuccess(mapError).text
    }

    suspend fun get(path: String): String {
        val builder = request("/rest/v1/$path").get()
        return executeAuthorized(builder).requireSuccess().text
    }

    suspend fun delete(path: String) {
        val builder = request("/rest/v1/$path")
            .header("Prefer", "return=minimal")
            .delete()
        executeAuthorized(builder).requireSuccess()
    }

    /** DELETE with `return=representation`, failing on a 2xx that matched
     * no rows. */
    suspend fun deleteOwnedRows(path: String) {
        val builder = request("/rest/v1/$path")
            .header("Prefer", "return=representation")
            .delete()
        val reply = executeAuthorized(builder).requireSuccess()
        // An unparsable or non-array body counts as no rows, so it also fails as NotDeleted.
        val rows = runCatching { backendJson.parseToJsonElement(reply.text) as? JsonArray }.getOrNull()
        if (rows.isNullOrEmpty()) throw SeriesDeletionError.NotDeleted
    }

    companion object {
        const val JSON = "application/json"
    }
}

/** JSON request body. */
internal fun jsonBody(json: String): RequestBody = json.encodeToByteArray().toRequestBody("application/json".toMediaType())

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
