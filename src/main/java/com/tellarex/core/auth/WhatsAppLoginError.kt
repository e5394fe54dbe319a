package com.tellarex.core.auth

/**
 * The stable reason a WhatsApp sign-in request could not be completed.
 */
sealed class WhatsAppLoginError(message: String) : Exception(message) {
    /** WhatsApp login is not available. */
    data object NotAvailable : WhatsAppLoginError("not available")
    /** The number is not on WhatsApp. */
    data object NotOnWhatsApp : WhatsAppLoginError("not on whatsapp")
    /** The number needs an account first. */
    data object NeedsAccount : WhatsAppLoginError("needs account")
    /** The number is already in use. */
    data object PhoneInUse : WhatsAppLoginError("phone in use")
    /** The phone number is not valid. */
    data object InvalidPhone : WhatsAppLoginError("invalid phone")
    /** Too many requests. */
    data object RateLimited : WhatsAppLoginError("rate limited")
    /** A code was sent to this number recently; [retryAfter] is the wait before another, when known. */
    data class CodeRecentlySent(val retryAfter: Int?) : WhatsAppLoginError("code recently sent")
    /** The code was not accepted. */
    data object CodeRejected : WhatsAppLoginError("code rejected")
    /** The code could not be sent. */
    data object SendFailed : WhatsAppLoginError("send failed")
    /** Any other failure; [reason] is also the exception message. */
    data class Server(val reason: String) : WhatsAppLoginError(reason)
}
