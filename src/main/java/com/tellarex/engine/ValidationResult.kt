package com.tellarex.engine

/** Result of player-count + config validation. */
sealed class ValidationResult {
    data object Valid : ValidationResult()
    /**
     * Holds a list so several errors can be reported together.
     */
    data class Invalid(val errors: List<FormatValidationError>) : ValidationResult()
}
