package com.tellarex.core.backend

/** Consent failures that let callers tell the reasons apart instead of a generic error. */
sealed class OnePadelConsentError(message: String) : Exception(message) {
    /** Consent could not be requested. */
    data object Unavailable : OnePadelConsentError("unavailable")

    /** The consent request was cancelled. */
    data object Cancelled : OnePadelConsentError("cancelled")

    /** The user declined consent. */
    data object Denied : OnePadelConsentError("denied")
}
