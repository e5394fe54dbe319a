/*
 * Turns thrown errors into an app-owned UserFacingError plus any interpolation arguments, so no
 * raw exception or server text reaches the UI. message logs only the error's class name, then
 * product picks a category from the first matching type check. Rule-carrying errors are handed to
 * rule and its per-family mappers. Free-text server reasons go through serverRule, which tries the
 * structured rule parsers first and falls back to lowercase substring matching. Anything
 * unrecognised becomes GENERIC, and isCancellation is a separate check callers can use to treat
 * cancellation as a quiet outcome.
 */
package com.tellarex.core.backend

import com.tellarex.core.live.LiveFollowingError
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

/**
 * Maps thrown errors into app-owned user-facing messages.
 */
object OnePadelUserFacingError {

    /** Maps error to a localized user-facing message. Raw server text never crosses this boundary. */
    fun message(error: Throwable, isOffline: Boolean = false): UserFacingMessage {
        // Diagnostic log (never the raw message/body, which may contain personal data).
        OnePadelLog.warning(
            "network",
            "Request failed: ${error::class.simpleName}"
        )
        // The category and its arguments are computed independently; args is non-empty only for
        // ProviderNotConfigured, where the provider's display name fills the message.
        return UserFacingMessage(error = product(error, isOffline), args = args(error))
    }

    /**
     * A quiet cancelled outcome, not a failure: either a `CancellationException` or a plain
     * `IOException` whose message is "Canceled".
     */
    fun isCancellation(error: Throwable): Boolean =
        error is CancellationException || (error is IOException && error.message == "Canceled")

    /** Named arguments a product error interpolates (today only the provider name). */
    private fun args(error: Throwable): List<String> = when (error) {
        is AuthServiceError.ProviderNotConfigured -> listOf(error.provider.displayName)
        else -> emptyList()
    }

    /**
     * The first true branch wins, so subclasses must stay above their supertypes; isOffline only
     * changes the connectivity branches, never rule or auth errors.
     */
    private fun product(error: Throwable, isOffline: Boolean): UserFacingError {
        // Check the most specific connectivity causes first.
        return when {
            // SocketTimeoutException is an InterruptedIOException, so socket read and connect
            // timeouts land here before the broader IOException checks.
            error is InterruptedIOException -> UserFacingError.TIMEOUT
            // ConnectException and NoRouteToHostException extend SocketException, and all four
            // extend IOException, so this branch must come before the SocketException and
            // IOException branches.
            error is UnknownHostException || error is ConnectException ||
                error is NoRouteToHostException || error is SSLException -> {
                // Example: an UnknownHostException reads as NO_CONNECTION when the caller reports
                // the device offline, otherwise as UNREACHABLE.
                if (isOffline) UserFacingError.NO_CONNECTION else UserFacingError.UNREACHABLE
            }
            // Any other socket failure counts as a lost connection whatever isOffline says.
            error is SocketException -> UserFacingError.NO_CONNECTION
            // The remaining IOExceptions, including the "Canceled" message that isCancellation
            // recognises, fall back to the same offline or unreachable choice.
            error is IOException -> if (isOffline) UserFacingError.NO_CONNECTION else UserFacingError.UNREACHABLE
            // A rule kind that rule does not know about yields GENERIC rather than null.
            error is OnePadelRuleException -> rule(error.rule) ?: UserFacingError.GENERIC
            error is AuthServiceError.InvalidCredentials -> UserFacingError.WRONG_EMAIL_OR_PASSWORD
            error is AuthServiceError.EmailNotConfirmed -> UserFacingError.EMAIL_NOT_CONFIRMED
            // The server's reason text is matched by serverRule; unmatched text gives GENERIC, so
            // raw wording is never shown.
            error is AuthServiceError.Server -> serverRule(error.reason) ?: UserFacingError.GENERIC
            error is AuthServiceError.NotConfigured -> UserFacingError.GENERIC
            error is AuthServiceError.ProviderNotConfigured -> UserFacingError.PROVIDER_UNAVAILABLE
            error is AuthServiceError.InvalidResponse -> UserFacingError.UNEXPECTED_RESPONSE
            error is AuthServiceError.Cancelled -> UserFacingError.SIGN_IN_CANCELLED
            error is AuthServiceError.SessionExpired -> UserFacingError.SESSION_EXPIRED
            error is SocialSyncError.FeatureNotDeployed -> UserFacingError.FEATURE_NOT_DEPLOYED
            error is SeriesDeletionError.NotDeleted -> UserFacingError.DELETE_NOT_DONE
            error is LiveFollowingError.UnsupportedSchema -> UserFacingError.LIVE_UNSUPPORTED_SCHEMA
            error is LiveFollowingError.NotOrganizer -> UserFacingError.LIVE_NOT_ORGANIZER
            error is LiveFollowingError.NotAvailable -> UserFacingError.LIVE_NOT_AVAILABLE
            else -> UserFacingError.GENERIC
        }
    }

    /** Maps a server rule to a product error, or null when the rule kind is unknown. */
    fun rule(rule: ServerRule): UserFacingError? = when (rule) {
        is OccurrenceManualEntryRule -> manualEntry(rule)
        is OccurrenceHomonymRule -> homonym(rule)
        is ConvocatoriaSiteRule -> site(rule)
        is GuestClaimRule -> guestClaim(rule)
        is OccurrenceRegistrationRule -> registration(rule)
        else -> null
    }

    /**
     * This when has no else branch, so it must cover every case of the rule type; adding a case
     * fails to compile until it is mapped here.
     */
    fun manualEntry(rule: OccurrenceManualEntryRule): UserFacingError = when (rule) {
        OccurrenceManualEntryRule.OCCURRENCE_FULL -> UserFacingError.MANUAL_OCCURRENCE_FULL
        OccurrenceManualEntryRule.NAME_TAKEN -> UserFacingError.MANUAL_NAME_TAKEN
        OccurrenceManualEntryRule.ALREADY_LISTED -> UserFacingError.MANUAL_ALREADY_LISTED
        OccurrenceManualEntryRule.NAME_REQUIRED -> UserFacingError.MANUAL_NAME_REQUIRED
        OccurrenceManualEntryRule.NAME_TOO_LONG -> UserFacingError.MANUAL_NAME_TOO_LONG
        OccurrenceManualEntryRule.NOT_OPEN -> UserFacingError.MANUAL_NOT_OPEN
        OccurrenceManualEntryRule.NOT_ORGANIZER -> UserFacingError.MANUAL_NOT_ORGANIZER
        // Missing entry and missing registration share one message.
        OccurrenceManualEntryRule.ENTRY_NOT_FOUND,
        OccurrenceManualEntryRule.REGISTRATION_NOT_FOUND -> UserFacingError.MANUAL_ENTRY_NOT_FOUND
    }

    /**
     * Like the other per-family mappers, this needs every case of its rule type listed and never
     * returns null.
     */
    fun homonym(rule: OccurrenceHomonymRule): UserFacingError = when (rule) {
        OccurrenceHomonymRule.NOT_MERGEABLE -> UserFacingError.HOMONYM_NOT_MERGEABLE
        OccurrenceHomonymRule.NOTHING_TO_MARK -> UserFacingError.HOMONYM_NOTHING_TO_MARK
        OccurrenceHomonymRule.NOT_ORGANIZER -> UserFacingError.HOMONYM_NOT_ORGANIZER
    }

    /**
     * Each site validation rule has its own product error, one to one.
     */
    fun site(rule: ConvocatoriaSiteRule): UserFacingError = when (rule) {
        ConvocatoriaSiteRule.NAME_REQUIRED -> UserFacingError.SITE_NAME_REQUIRED
        ConvocatoriaSiteRule.NAME_TOO_LONG -> UserFacingError.SITE_NAME_TOO_LONG
        ConvocatoriaSiteRule.ADDRESS_TOO_LONG -> UserFacingError.SITE_ADDRESS_TOO_LONG
        ConvocatoriaSiteRule.NOTES_TOO_LONG -> UserFacingError.SITE_NOTES_TOO_LONG
        ConvocatoriaSiteRule.COORDINATES_INVALID -> UserFacingError.SITE_COORDINATES_INVALID
        ConvocatoriaSiteRule.FORBIDDEN -> UserFacingError.SITE_FORBIDDEN
        ConvocatoriaSiteRule.OCCURRENCE_CLOSED -> UserFacingError.SITE_OCCURRENCE_CLOSED
    }

    fun guestClaim(rule: GuestClaimRule): UserFacingError = when (rule) {
        // Being signed out and having no account both ask the user to sign in.
        GuestClaimRule.NOT_SIGNED_IN,
        GuestClaimRule.NO_ACCOUNT -> UserFacingError.GUEST_CLAIM_SIGN_IN
        // An invalid claim and an unknown name both show the name-not-found message.
        GuestClaimRule.INVALID,
        GuestClaimRule.NAME_NOT_FOUND -> UserFacingError.GUEST_CLAIM_NAME_NOT_FOUND
        GuestClaimRule.NOT_FOUND -> UserFacingError.GUEST_CLAIM_NOT_FOUND
        GuestClaimRule.RATE_LIMITED -> UserFacingError.GUEST_CLAIM_RATE_LIMITED
    }

    /**
     * Only two registration rules exist here, each with its own message.
     */
    fun registration(rule: OccurrenceRegistrationRule): UserFacingError = when (rule) {
        OccurrenceRegistrationRule.NOT_OPEN -> UserFacingError.REGISTRATION_NOT_OPEN
        OccurrenceRegistrationRule.OPENING_INVALID -> UserFacingError.REGISTRATION_OPENING_INVALID
    }

    /**
     * Maps known backend error strings to stable user-facing messages.
     * Only the allow-listed product errors are emitted.
     */
    fun serverRule(raw: String): UserFacingError? {
        // Lowercased once so every substring check below is case-insensitive; the structured
        // parsers still receive the raw text.
        val lower = raw.lowercase()
        // Structured rule codes first; prose matching below is a fallback.
        OccurrenceHomonymRule.from(raw)?.let { return homonym(it) }
        // The parsers are tried in this fixed order and the first non-null result decides, so a
        // string recognised by two families maps through the earlier one.
        OccurrenceRegistrationRule.from(raw)?.let { return registration(it) }
        ConvocatoriaSiteRule.from(raw)?.let { return site(it) }
        OccurrenceManualEntryRule.from(raw)?.let { return manualEntry(it) }
        GuestClaimRule.from(raw)?.let { return guestClaim(it) }
        // Branch order matters, because text containing both "not authorized" and "invalid login
        // credentials" gives NOT_YOUR_EVENT.
        return when {
            serverRuleHas(lower, "not_authenticated") -> UserFacingError.SESSION_EXPIRED
            serverRuleHas(lower, "capacity_below_manual_entries") -> UserFacingError.CAPACITY_BELOW_MANUAL_ENTRIES
            // These three codes must equal the whole trimmed string, so " blocked " matches but
            // "user blocked" does not.
            lower.trim() == "not_allowed" -> UserFacingError.DATE_NOT_EDITABLE
            lower.trim() == "blocked" -> UserFacingError.REGISTRATION_BLOCKED
            lower.trim() == "needs_opening" -> UserFacingError.PRIORITY_NEEDS_OPENING
            // Example: text with "capacity below the confirmed registrations" and "at least one
            // future date" gives CAPACITY_BELOW_CONFIRMED_SERIES; without the second phrase it
            // gives CAPACITY_BELOW_CONFIRMED_DATE.
            serverRuleHas(lower, "capacity below the confirmed registrations") ->
                if (serverRuleHas(lower, "at least one future date")) UserFacingError.CAPACITY_BELOW_CONFIRMED_SERIES
                else UserFacingError.CAPACITY_BELOW_CONFIRMED_DATE
            serverRuleHas(lower, "capacity must be positive") -> UserFacingError.CAPACITY_MUST_BE_POSITIVE
            serverRuleHas(lower, "a recurrence date must be in the future") -> UserFacingError.DATE_IN_PAST
            // Either wording maps to the same date-not-editable message as the exact code
            // "not_allowed".
            serverRuleHas(lower, "cannot be edited") || serverRuleHas(lower, "cannot be rescheduled") -> UserFacingError.DATE_NOT_EDITABLE
            serverRuleHas(lower, "not owned by current user") ||
                serverRuleHas(lower, "not organized by this host") ||
                serverRuleHas(lower, "not authorized") -> UserFacingError.NOT_YOUR_EVENT
            // The spaced wording is caught here, and the underscored code is caught earlier by the
            // first branch.
            serverRuleHas(lower, "not authenticated") -> UserFacingError.SESSION_EXPIRED
            serverRuleHas(lower, "requires a valid invitation") -> UserFacingError.NEEDS_INVITATION
            serverRuleHas(lower, "not open for registration") -> UserFacingError.REGISTRATION_CLOSED
            serverRuleHas(lower, "occurrence not found") -> UserFacingError.OCCURRENCE_NOT_FOUND
            serverRuleHas(lower, "active registration not found") -> UserFacingError.NO_ACTIVE_REGISTRATION
            // Both ownership conflicts show one message.
            serverRuleHas(lower, "person already linked") || serverRuleHas(lower, "person belongs to another account") -> UserFacingError.PERSON_LINKED_ELSEWHERE
            serverRuleHas(lower, "account has no linked person") -> UserFacingError.COMPLETE_PROFILE
            // An edit conflict shows STALE_REVISION.
            serverRuleHas(lower, "stale revision") || serverRuleHas(lower, "conflicting content") -> UserFacingError.STALE_REVISION
            serverRuleHas(lower, "scores are not shareable before") -> UserFacingError.SCORES_NOT_SHAREABLE
            // Any text containing "audience" anywhere matches this branch, and it sits above the
            // auth-provider messages, so those are checked only after it fails.
            serverRuleHas(lower, "audience") || serverRuleHas(lower, "invalid_client") ||
                serverRuleHas(lower, "unacceptable audience") ||
                (serverRuleHas(lower, "id_token") && serverRuleHas(lower, "invalid")) -> UserFacingError.GOOGLE_SIGN_IN_FAILED
            // Auth provider messages.
            serverRuleHas(lower, "invalid login credentials") -> UserFacingError.WRONG_EMAIL_OR_PASSWORD
            // Needed for reasons carried in AuthServiceError.Server, since EmailNotConfirmed
            // errors are mapped directly in product.
            serverRuleHas(lower, "email not confirmed") -> UserFacingError.EMAIL_NOT_CONFIRMED
            // The last check needs both words anywhere, so "code has expired" gives CODE_EXPIRED.
            serverRuleHas(lower, "token has expired") ||
                serverRuleHas(lower, "otp_expired") ||
                (serverRuleHas(lower, "expired") && serverRuleHas(lower, "code")) -> UserFacingError.CODE_EXPIRED
            // Reached only when no expiry wording matched above.
            serverRuleHas(lower, "invalid token") || serverRuleHas(lower, "token is invalid") -> UserFacingError.CODE_INVALID
            serverRuleHas(lower, "user already registered") || serverRuleHas(lower, "already been registered") -> UserFacingError.EMAIL_ALREADY_REGISTERED
            // Any of the three throttling phrasings becomes TOO_MANY_ATTEMPTS.
            serverRuleHas(lower, "rate limit") ||
                serverRuleHas(lower, "too many requests") ||
                serverRuleHas(lower, "you can only request this after") -> UserFacingError.TOO_MANY_ATTEMPTS
            // All password-strength complaints, including "password" with "weak" anywhere, show
            // the same too-short message.
            serverRuleHas(lower, "password should be") ||
                serverRuleHas(lower, "password is too") ||
                (serverRuleHas(lower, "password") && serverRuleHas(lower, "weak")) -> UserFacingError.PASSWORD_TOO_SHORT
            // Covers both the underscored code and the spaced wording.
            serverRuleHas(lower, "access_denied") || serverRuleHas(lower, "access denied") -> UserFacingError.SIGN_IN_NOT_COMPLETED
            // Live-follow server rules.
            serverRuleHas(lower, "does not organize this occurrence") -> UserFacingError.LIVE_ORGANIZER_ONLY
            else -> null
        }
    }

    /**
     * This is a plain case-sensitive contains, so callers must pass lowercased text and lowercase
     * needles.
     */
    private fun serverRuleHas(lowercase: String, needle: String): Boolean {
        return lowercase.contains(needle)
    }
}
