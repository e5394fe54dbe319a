package com.tellarex.core.model

/**
 * Lists score units and parses a stored string, returning null when no unit matches.
 */
enum class ScoreUnit(val rawValue: String) {
    UNKNOWN("unknown"),
    POINTS("points");

    companion object {
        fun fromRawValue(raw: String): ScoreUnit? = entries.firstOrNull { it.rawValue == raw }
    }
}
