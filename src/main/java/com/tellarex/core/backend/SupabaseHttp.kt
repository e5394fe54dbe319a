package com.tellarex.core.backend

import com.tellarex.core.auth.AuthStore
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.serialization.json.JsonArray

/** Shared HTTP plumbing for the Supabase API, every call authorized with the
 * freshest token available. */
internal class SupabaseHttp(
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
        mapError: (HttpReply) -> Exception = { it.postgrestError() },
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
