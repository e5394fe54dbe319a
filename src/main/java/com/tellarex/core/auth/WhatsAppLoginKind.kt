package com.tellarex.core.auth

/** Whether the code creates a session (sign-in) or attaches a number to a signed-in account
 *  (add-phone). */
enum class WhatsAppLoginKind(val rawValue: String) {
    /**
     * Raw values differ from the case names; "sms" still marks WhatsApp sign-in.
     */
    SIGN_IN("sms"),
    ADD_PHONE("phone_change"),
}
