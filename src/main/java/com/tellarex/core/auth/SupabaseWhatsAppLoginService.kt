/*
 * Handles phone login: requesting sign-in codes, changing a user's phone and verifying codes
 * against the GoTrue endpoints. Every request goes through send. send first refuses when the
 * backend isn't configured, then runs the call on a client with a 20-second call timeout. A
 * non-success reply is handed to the companion's error, which checks the message, then the error
 * code, then the HTTP status, and maps the result to a WhatsAppLoginError or a Server error.
 * verify turns a successful reply into an AuthSession.
 */
package com.tellarex.core.auth

import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.OnePadelPhoneNumber
import com.tellarex.core.backend.SupabaseHttp
import com.tellarex.core.backend.await
import com.tellarex.core.backend.jsonBody
import com.tellarex.core.backend.obj
import com.tellarex.core.backend.parseObject
import com.tellarex.core.backend.string

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.OkHttpClient

/**
 * The WhatsApp half of auth: sign-in codes, phone changes and their
 * verification against the GoTrue endpoints.
 */
public class SupabaseWhatsAppLoginService(private val http: SupabaseHttp) : WhatsAppLoginServicing {
    /**
     * Derived from the shared client, so its other settings carry over. The call timeout bounds
     * the whole call, including reading the reply.
     */
    private val client: OkHttpClient by lazy {
        http.client.newBuilder().callTimeout(20, TimeUnit.SECONDS).build()
    }

    override suspend fun requestSignInCode(phone: String) {
        val body =
            buildJsonObject {
                put("phone", phone)
                // Lets the code sign up a number the server doesn't know yet.
                put("create_user", true)
                put("channel", "sms")
            }
        send(method = "POST", path = "/auth/v1/otp", body = body)
    }

    override suspend fun requestPhoneChange(
        phone: String,
        accessToken: String,
    ) {
        val body = buildJsonObject { put("phone", phone) }
        // Authorized by the caller's own access token rather than by any stored session.
        send(method = "PUT", path = "/auth/v1/user", body = body, accessToken = accessToken)
    }

    override suspend fun verify(
        phone: String,
        code: String,
        kind: WhatsAppLoginKind,
    ): AuthSession {
        val body =
            buildJsonObject {
                put("phone", phone)
                put("token", code)
                put("type", kind.rawValue)
            }
        // send throws on any failure, so the text here is always a success body.
        val envelope = send(method = "POST", path = "/auth/v1/verify", body = body)
        val root = parseObject(envelope) ?: throw AuthServiceError.InvalidResponse
        // Only an access token, a user object and that user's id are required. The refresh token
        // may be null.
        val access = string(root, "access_token") ?: throw AuthServiceError.InvalidResponse
        val user = obj(root, "user") ?: throw AuthServiceError.InvalidResponse
        val identity = ProviderIdentity.from(obj(user, "user_metadata"))
        val resolvedPhone = string(user, "phone")
        return AuthSession(
            userId = string(user, "id") ?: throw AuthServiceError.InvalidResponse,
            accessToken = access,
            refreshToken = string(root, "refresh_token"),
            provider = AuthProvider.MANUAL,
            // An empty email collapses to null.
            email = string(user, "email")?.takeIf { it.isNotEmpty() },
            // The server's number in E.164 form, else the one that was verified.
            phone = resolvedPhone?.let { OnePadelPhoneNumber.e164(it) } ?: phone,
            fullName = identity.name,
            avatarUrl = identity.avatarUrl,
        )
    }

    private suspend fun send(
        method: String,
        path: String,
        body: JsonObject,
        accessToken: String? = null,
    ): String {
        // Checked before building the request, so an unconfigured backend reports NotAvailable
        // without any network call.
        if (!http.config.isConfigured) throw WhatsAppLoginError.NotAvailable

        val request =
            http.request(path)
                .header("Content-Type", "application/json")
                .method(method, jsonBody(body.toString()))
                .apply {
                    if (accessToken != null) header("Authorization", "Bearer $accessToken")
                }
                .build()

        val reply = client.newCall(request).await()
        // The path is passed along so that rejected codes on the verify endpoint can be told apart
        // from other 400 and 403 replies.
        if (!reply.isSuccess) throw error(reply.code, reply.text, path)
        return reply.text
    }

    public companion object {
        /**
         * Turns a raw GoTrue failure into the reason the user cannot log in.
         */
        public fun error(
            status: Int,
            body: String,
            path: String,
        ): Exception {
            // A body that doesn't parse counts as empty. Code and message then become "", and only
            // the status rules apply.
            val root = parseObject(body) ?: JsonObject(emptyMap())
            // `error_code` first, then `code`.
            val code = errorText(root, "error_code") ?: errorText(root, "code") ?: ""
            // The message falls back to the code. For example, {"error_code":"otp_expired"} gives
            // the message "otp_expired".
            val message = errorText(root, "msg") ?: errorText(root, "message") ?: errorText(root, "error_description") ?: code

            // The message is checked first, so one of these whatsapp: messages wins over any error
            // code.
            when (message.lowercase()) {
                // These say why the message was refused.
                "whatsapp:not_on_whatsapp" -> return WhatsAppLoginError.NotOnWhatsApp
                "whatsapp:invalid_request" -> return WhatsAppLoginError.InvalidPhone
                "whatsapp:unavailable" -> return WhatsAppLoginError.SendFailed
                "whatsapp:rate_limited" -> return WhatsAppLoginError.RateLimited
            }

            // Codes are matched exactly, with case kept, and only after no message matched.
            when (code) {
                "phone_provider_disabled" -> return WhatsAppLoginError.NotAvailable
                "sms_send_failed" -> return WhatsAppLoginError.NotAvailable
                "no_authorization" -> return WhatsAppLoginError.NeedsAccount
                "otp_expired" -> return WhatsAppLoginError.CodeRejected
                "session_not_found" -> return WhatsAppLoginError.NeedsAccount
                "validation_failed" -> return WhatsAppLoginError.InvalidPhone
                "over_request_rate_limit" -> return WhatsAppLoginError.RateLimited
                "bad_jwt" -> return WhatsAppLoginError.NeedsAccount
                "over_sms_send_rate_limit" -> return WhatsAppLoginError.CodeRecentlySent(retryAfter(message))
                "phone_exists" -> return WhatsAppLoginError.PhoneInUse
                "unexpected_failure" -> return WhatsAppLoginError.NotAvailable
                "hook_timeout", "hook_timeout_after_retry" -> return WhatsAppLoginError.SendFailed
            }

            when {
                // The branches run in order: 429, then 400 or 403 on /auth/v1/verify, then 404,
                // 503, a disabled-phone wording, and finally Server. For example, a 429 with "For
                // security purposes, you can only request this after 42 seconds" gives
                // CodeRecentlySent(42). A message without that number gives
                // CodeRecentlySent(null).
                status == 429 ->
                    // A rate-limit wording, not a rate-limit code.
                    return if (message.lowercase().contains("security purposes")) {
                        WhatsAppLoginError.CodeRecentlySent(retryAfter(message))
                    } else {
                        WhatsAppLoginError.RateLimited
                    }

                // A wrong code on the verify step.
                path == "/auth/v1/verify" && (status == 400 || status == 403) -> return WhatsAppLoginError.CodeRejected

                status == 404 -> return WhatsAppLoginError.NotAvailable

                status == 503 -> return WhatsAppLoginError.NotAvailable

                // Compared in lowercase. "Phone signups are disabled" contains both "phone" and
                // "disabled", so it gives NotAvailable. Otherwise the result is Server with the
                // message, or "HTTP <status>" when the message is empty.
                message.lowercase().let { it.contains("unsupported phone provider") || (it.contains("phone") && it.contains("disabled")) } ->
                    return WhatsAppLoginError.NotAvailable

                else -> return WhatsAppLoginError.Server(message.ifEmpty { "HTTP $status" })
            }
        }

        /**
         * Only string primitives count. Numbers, booleans, objects and missing keys all give null.
         */
        private fun errorText(
            root: JsonObject,
            key: String,
        ): String? = (root[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        /**
         * How long the server asked us to wait, read from its message.
         */
        public fun retryAfter(message: String): Int? =
            Regex("""after (\d+) second""").find(message)?.groupValues?.get(1)?.toIntOrNull()
    }
}
