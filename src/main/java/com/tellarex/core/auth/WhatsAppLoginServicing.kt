package com.tellarex.core.auth

import com.tellarex.core.backend.AuthServiceError
import kotlin.jvm.Throws

/**
 * Backend service boundary for WhatsApp login. Failures are thrown as typed [WhatsAppLoginError]s
 * so the host can show the right line.
 */
interface WhatsAppLoginServicing {
    /** Ask the backend to WhatsApp a code to a number being added to [accessToken]'s signed-in
     * account. */
    @Throws(WhatsAppLoginError.NotAvailable::class)
    suspend fun requestPhoneChange(phone: String, accessToken: String)

    /** Ask the backend to WhatsApp a sign-in code to [phone]. */
    @Throws(WhatsAppLoginError.NotAvailable::class)
    suspend fun requestSignInCode(phone: String)

    /** Verify the WhatsApp [code] for [phone] and return an [AuthSession]. */
    @Throws(WhatsAppLoginError.NotAvailable::class, AuthServiceError.InvalidResponse::class)
    suspend fun verify(phone: String, code: String, kind: WhatsAppLoginKind): AuthSession
}
