/*
 * Asks the REST endpoint for notice rows that list the given platform and decodes them into
 * HomeNotice values. Every failure returns null, which HomeNoticesSource treats as nothing
 * fetched; only coroutine cancellation escapes.
 */
package com.tellarex.core.notices

import com.tellarex.core.backend.backendJson
import com.tellarex.core.backend.SupabaseHttp
import kotlinx.serialization.builtins.ListSerializer
import java.util.concurrent.CancellationException

/** Fetches candidates from the `home_notices` table, carrying the bearer JWT. Fail-open: any failure → null. */
class SupabaseHomeNoticesClient(private val http: SupabaseHttp) : HomeNoticesClient {

    override suspend fun fetch(platform: String): List<HomeNotice>? {
        // Without configuration or an access token, no request is sent.
        if (!http.config.isConfigured || http.auth.currentAccessToken == null) return null
        return try {
            val resp = http.executeAuthorized(
                http.request(
                    "/rest/v1/home_notices",
                    listOf(
                        "select" to "id,platforms,texts,action_url,min_version,max_version,dismissible,priority,starts_at",
                        "platforms" to "cs.{$platform}",
                    ),
                )
                    .header("Accept", "application/json")
                    .get(),
            )
            // A non-success status and JSON that fails to decode both give null.
            if (!resp.isSuccess) null
            else runCatching { backendJson.decodeFromString(ListSerializer(HomeNotice.serializer()), resp.text) }.getOrNull()
        } catch (e: CancellationException) {
            // Rethrown so a cancelled fetch stops its coroutine instead of being swallowed as
            // null.
            throw e
        } catch (e: Exception) {
            null
        }
    }
}
