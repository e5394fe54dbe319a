package com.tellarex.core.backend

/** A person suggested to the user, with the reason for the suggestion. */
data class OnePadelSuggestedPerson(
    val account: OnePadelKnownAccount,
    val reason: Reason
) {
    enum class Reason(val rawValue: String) {
        ADDED_YOU("added_you"),
        EVENT("event"),
        FRIEND_OF_FRIEND("friend_of_friend");

        companion object {
            /**
             * Matches the exact, case-sensitive string; null or an unknown value yields null
             * instead of throwing.
             */
            fun fromRawValue(raw: String?): Reason? = entries.firstOrNull { it.rawValue == raw }
        }
    }
}
