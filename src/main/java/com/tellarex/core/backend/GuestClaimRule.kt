/*
 * Lists the reasons a guest claim can be rejected, each tied to a server code string. The from
 * function looks a server message up among these rules through ruleIn and may return null.
 */
package com.tellarex.core.backend

/**
 * Why a guest-result link could not be confirmed.
 */
enum class GuestClaimRule(override val code: String) : ServerRule {
    NOT_SIGNED_IN("guest_claim_not_signed_in"),
    NO_ACCOUNT("guest_claim_no_account"),
    INVALID("guest_claim_invalid"),
    NAME_NOT_FOUND("guest_claim_name_not_found"),
    NOT_FOUND("guest_claim_not_found"),
    RATE_LIMITED("guest_claim_rate_limited");

    companion object {
        fun from(serverMessage: String): GuestClaimRule? = ruleIn(entries, serverMessage)
    }
}
