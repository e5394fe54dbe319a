package com.tellarex.core.backend

/**
 * Why the server refused a registration or its opening.
 */
enum class OccurrenceRegistrationRule(override val code: String) : ServerRule {
    NOT_OPEN("registration_not_open"),
    OPENING_INVALID("registration_opening_invalid");

    companion object {
        fun from(serverMessage: String): OccurrenceRegistrationRule? = ruleIn(entries, serverMessage)

        /** Whether [error] is the server saying registration has not opened yet. */
        fun isNotOpen(error: Throwable): Boolean = (error as? AuthServiceError.Server)?.let { from(it.reason) } == NOT_OPEN
    }
}
