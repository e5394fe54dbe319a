package com.tellarex.core.model

/**
 * Orders playoff rounds from quarterfinal to final and converts them to and from stored strings.
 */
enum class PlayoffRoundStage(val rawValue: String) {
    QUARTERFINAL("quarterfinal"),
    SEMIFINAL("semifinal"),
    FINAL("final");

    val next: PlayoffRoundStage?
        get() = when (this) {
            QUARTERFINAL -> SEMIFINAL
            SEMIFINAL -> FINAL
            // The final has no following round, so advancing stops here.
            FINAL -> null
        }

    companion object {
        fun fromRawValue(raw: String): PlayoffRoundStage? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
