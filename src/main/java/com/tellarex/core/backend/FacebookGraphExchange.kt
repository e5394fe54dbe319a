package com.tellarex.core.backend

import com.tellarex.core.auth.FacebookNativeSignIn
import okhttp3.Request

/**
 * [FacebookCodeExchange] that requests the token URL built by [FacebookNativeSignIn.tokenUrl]
 * and returns the raw response body.
 */
class FacebookGraphExchange(
    private val http: SupabaseHttp,
    private val appId: String,
) : FacebookCodeExchange {
    override suspend fun exchange(code: String, codeVerifier: String): String {
        // NOTE(security): this URL carries the one-time authorization `code`. Never pass this
        // URL (or its response body) to anything that logs, reports, or prints it.
        val url = FacebookNativeSignIn.tokenUrl(
            appId = appId,
            code = code,
            codeVerifier = codeVerifier,
        )
        val request = Request.Builder().url(url).get().build()
        val reply = http.execute(request)
        if (!reply.isSuccess) {
            // Surface only the server's `error.message`, never the raw body.
            val message = parseObject(reply.text)?.obj("error")?.string("message")
            // If the body has no JSON error.message, the message is only the status, e.g. "HTTP
            // 400", which holds nothing secret.
            throw AuthServiceError.Server(message ?: "HTTP ${reply.code}")
        }
        // The body is returned unparsed, so callers must extract the token themselves.
        return reply.text
    }
}
