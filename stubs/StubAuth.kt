/*
 * The sign-in stand-in of BackendStub (GoTrue-shaped, /auth/v1): email + password accounts, email and
 * phone one-time codes it makes itself (read by tests through BackendStub.lastCode), refresh tokens that
 * rotate, and HS256 JWT access tokens signed with a local secret. Outside identity providers are not
 * enabled here and say so.
 */
package stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class StubAuth(private val stub: BackendStub) {
    private class Account(val id: String, var email: String?, var phone: String?, val createdAt: String) {
        var passwordHash: String? = null
        var emailConfirmedAt: String? = null
        var phoneConfirmedAt: String? = null
        var pendingPhone: String? = null
        val meta = LinkedHashMap<String, JsonElement>()
    }

    /** A one-time code: kind is email | signup | recovery | sms | phone_change; target an email or phone digits. */
    private class Otp(val account: String, val kind: String, val target: String, val code: String, val expires: Instant)
    private class Refresh(val account: String, val session: String, val method: String, var used: Boolean = false)

    private val accounts = LinkedHashMap<String, Account>()
    private val codes = mutableListOf<Otp>()
    private val refreshTokens = HashMap<String, Refresh>()
    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val now get() = stub.clock.instant()

    fun handle(method: String, path: String, query: List<Pair<String, String>>, body: ByteArray, bearer: String?): Reply = try {
        val args = runCatching { Json.parseToJsonElement(body.decodeToString().ifBlank { "{}" }) as JsonObject }.getOrNull()
            ?: fail(400, "bad_json", "Could not read request body")
        when ("$method $path") {
            "GET /settings" -> Reply(200, obj(
                "external" to obj("email" to true, "phone" to true, "google" to false, "facebook" to false, "apple" to false),
                "disable_signup" to false, "mailer_autoconfirm" to false, "phone_autoconfirm" to false,
            ))
            "GET /authorize" -> fail(400, "validation_failed", "Unsupported provider: provider is not enabled")
            "POST /signup" -> signUp(args)
            "POST /token" -> token(query.firstOrNull { it.first == "grant_type" }?.second, args)
            "POST /otp" -> sendOtp(args)
            "POST /verify" -> verify(args)
            "POST /resend" -> {
                val a = byEmail(args.s("email"))
                // Only the signup type is accepted here, while GoTrue's /resend also takes sms,
                // email_change and phone_change.
                if (args.s("type") != "signup") fail(400, "validation_failed", "Unsupported type")
                if (a != null && a.emailConfirmedAt == null) issue(a, "signup", a.email!!)
                Reply(200, obj())
            }
            "POST /recover" -> {
                byEmail(args.s("email"))?.let { issue(it, "recovery", it.email!!) }
                Reply(200, obj())
            }
            "PUT /user" -> updateUser(args, bearer)
            else -> fail(404, "not_found", "Not found")
        }
    } catch (f: Fail) {
        Reply(f.status, f.body)
    }

    private fun fail(status: Int, code: String, msg: String): Nothing =
        throw Fail(status, obj("code" to status, "error_code" to code, "msg" to msg))

    private fun email(raw: String?): String {
        val e = raw?.trim()?.lowercase().orEmpty()
        if (!Regex("[^@\\s]+@[^@\\s]+").matches(e)) fail(400, "validation_failed", "Unable to validate email address: invalid format")
        return e
    }

    /** Phones are kept as GoTrue keeps them: digits only, no '+'. */
    private fun phone(raw: String?): String {
        val digits = raw.orEmpty().filter { it.isDigit() }
        if (digits.length !in 8..15) fail(400, "validation_failed", "Invalid phone number format (E.164 required)")
        return digits
    }

    private fun byEmail(raw: String?) = raw?.trim()?.lowercase()?.let { e -> accounts.values.firstOrNull { it.email == e } }
    private fun hash(password: String) = MessageDigest.getInstance("SHA-256").run {
        update(secret)
        digest(password.encodeToByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun checkPassword(password: String?): String {
        if (password == null || password.length < 6) fail(422, "weak_password", "Password should be at least 6 characters.")
        return hash(password)
    }

    private fun create(email: String?, phone: String?) =
        Account(newId(), email, phone, iso(now)).also { accounts[it.id] = it }

    private fun issue(a: Account, kind: String, target: String) {
        codes.removeAll { it.target == target && it.kind == kind }
        val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
        codes += Otp(a.id, kind, target, code, now.plus(Duration.ofHours(1)))
    }

    fun lastCode(emailOrPhone: String): String? {
        val target = if ('@' in emailOrPhone) emailOrPhone.trim().lowercase() else emailOrPhone.filter { it.isDigit() }
        return codes.lastOrNull { it.target == target }?.code
    }

    private fun signUp(args: JsonObject): Reply {
        val e = email(args.s("email"))
        val hashed = checkPassword(args.s("password"))
        val a = byEmail(e)?.also { if (it.emailConfirmedAt != null) fail(422, "user_already_exists", "User already registered") }
            ?: create(e, null)
        a.passwordHash = hashed
        (args["data"] as? JsonObject)?.let { a.meta.putAll(it) }
        issue(a, "signup", e)
        return Reply(200, user(a))
    }

    private fun token(grant: String?, args: JsonObject): Reply = when (grant) {
        "password" -> {
            val a = byEmail(args.s("email"))
            if (a?.passwordHash == null || a.passwordHash != hash(args.s("password").orEmpty())) {
                fail(400, "invalid_credentials", "Invalid login credentials")
            }
            if (a.emailConfirmedAt == null) fail(400, "email_not_confirmed", "Email not confirmed")
            session(a, "password", newId())
        }
        "refresh_token" -> {
            val token = args.s("refresh_token").orEmpty()
            val r = refreshTokens[token] ?: fail(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
            // A refresh token fails here on its second use at any time, while GoTrue still accepts
            // a reused token within its configured reuse interval.
            if (r.used) fail(400, "refresh_token_already_used", "Invalid Refresh Token: Already Used")
            val a = accounts[r.account] ?: fail(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
            r.used = true
            session(a, r.method, r.session)
        }
        // No provider can send anyone back here, so there is never a flow to complete.
        "pkce" -> fail(404, "flow_state_not_found", "invalid flow state, no valid flow state found")
        "id_token" -> fail(400, "provider_disabled", "Unsupported provider: provider is not enabled")
        else -> fail(400, "unsupported_grant_type", "unsupported_grant_type")
    }

    private fun sendOtp(args: JsonObject): Reply {
        if (args.has("phone")) {
            val p = phone(args.s("phone"))
            val a = accounts.values.firstOrNull { it.phone == p }
                ?: if (args.b("create_user") != false) create(null, p) else fail(422, "otp_disabled", "Signups not allowed for otp")
            issue(a, "sms", p)
        } else {
            val e = email(args.s("email"))
            val a = byEmail(e)
                ?: if (args.b("should_create_user") != false) create(e, null) else fail(422, "otp_disabled", "Signups not allowed for otp")
            issue(a, "email", e)
        }
        return Reply(200, obj())
    }

    private fun verify(args: JsonObject): Reply {
        val type = args.s("type")
        val kinds = when (type) {
            "email" -> setOf("email", "signup")
            "signup", "recovery", "sms", "phone_change" -> setOf(type)
            else -> fail(400, "validation_failed", "Verify requires a verification type")
        }
        val target =
            if (args.has("phone")) args.s("phone").orEmpty().filter { it.isDigit() } else args.s("email")?.trim()?.lowercase().orEmpty()
        val otp = codes.firstOrNull { it.target == target && it.kind in kinds && it.code == args.s("token")?.trim() && it.expires > now }
            ?: fail(403, "otp_expired", "Token has expired or is invalid")
        codes.remove(otp)
        val a = accounts[otp.account] ?: fail(403, "otp_expired", "Token has expired or is invalid")
        when (otp.kind) {
            "sms" -> a.phoneConfirmedAt = a.phoneConfirmedAt ?: iso(now)
            "phone_change" -> {
                a.phone = otp.target
                a.pendingPhone = null
                a.phoneConfirmedAt = iso(now)
            }
            else -> a.emailConfirmedAt = a.emailConfirmedAt ?: iso(now)
        }
        return session(a, if (otp.kind == "recovery") "recovery" else "otp", newId())
    }

    private fun updateUser(args: JsonObject, bearer: String?): Reply {
        if (bearer == null) fail(401, "no_authorization", "This endpoint requires a Bearer token")
        val a = userOf(bearer)?.let { accounts[it] }
            ?: fail(401, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is expired")
        // An email in the body is ignored here, while GoTrue's PUT /user starts an email change
        // for it.
        args.s("password")?.let { a.passwordHash = checkPassword(it) }
        (args["data"] as? JsonObject)?.let { a.meta.putAll(it) }
        if (args.has("phone")) {
            val p = phone(args.s("phone"))
            if (accounts.values.any { it !== a && it.phone == p && it.phoneConfirmedAt != null }) {
                fail(422, "phone_exists", "A user with this phone number has already been registered")
            }
            a.pendingPhone = p
            issue(a, "phone_change", p)
        }
        return Reply(200, user(a))
    }

    private fun user(a: Account) = obj(
        "id" to a.id, "aud" to "authenticated", "role" to "authenticated",
        "email" to a.email.orEmpty(), "phone" to a.phone.orEmpty(),
        "email_confirmed_at" to a.emailConfirmedAt, "phone_confirmed_at" to a.phoneConfirmedAt,
        "confirmed_at" to (a.emailConfirmedAt ?: a.phoneConfirmedAt),
        "new_phone" to a.pendingPhone,
        "app_metadata" to appMetadata(a), "user_metadata" to JsonObject(a.meta),
        "identities" to emptyList<Any>(), "created_at" to a.createdAt, "updated_at" to iso(now), "is_anonymous" to false,
    )

    private fun appMetadata(a: Account) = obj(
        "provider" to if (a.email != null) "email" else "phone",
        "providers" to listOfNotNull(a.email?.let { "email" }, a.phone?.let { "phone" }),
    )

    private fun session(a: Account, method: String, sessionId: String): Reply {
        val exp = now.epochSecond + 3600
        val claims = obj(
            "iss" to "${stub.url}/auth/v1", "sub" to a.id, "aud" to "authenticated", "role" to "authenticated",
            "exp" to exp, "iat" to now.epochSecond, "email" to a.email.orEmpty(), "phone" to a.phone.orEmpty(),
            "app_metadata" to appMetadata(a), "user_metadata" to JsonObject(a.meta), "aal" to "aal1",
            "amr" to listOf(obj("method" to method, "timestamp" to now.epochSecond)),
            "session_id" to sessionId, "is_anonymous" to false,
        )
        val refresh = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        refreshTokens[refresh] = Refresh(a.id, sessionId, method)
        return Reply(200, obj(
            "access_token" to jwt(claims), "token_type" to "bearer", "expires_in" to 3600, "expires_at" to exp,
            "refresh_token" to refresh, "user" to user(a),
        ))
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sign(data: String) =
        b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.encodeToByteArray()))

    private fun jwt(claims: JsonObject): String {
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".encodeToByteArray()) + "." + b64(claims.toString().encodeToByteArray())
        return head + "." + sign(head)
    }

    /** The account id of a valid, unexpired access token of an existing account; null otherwise. */
    fun userOf(token: String): String? {
        val parts = token.split('.')
        if (parts.size != 3 || sign(parts[0] + "." + parts[1]) != parts[2]) return null
        val claims = runCatching {
            Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()) as JsonObject
        }.getOrNull() ?: return null
        if ((claims.l("exp") ?: 0) <= now.epochSecond) return null
        return claims.s("sub")?.takeIf { it in accounts }
    }

    /** The account's email and confirmed phone (digits), for contact matching. */
    fun contact(uid: String): Pair<String?, String?> =
        accounts[uid]?.let { it.email to it.phone?.takeIf { _ -> it.phoneConfirmedAt != null } } ?: (null to null)

    fun remove(uid: String) {
        accounts.remove(uid)
        codes.removeAll { it.account == uid }
        refreshTokens.values.removeAll { it.account == uid }
    }
}
