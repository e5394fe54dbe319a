package com.tellarex.engine

// Partner pattern for King of the Court. Rotating = teams are re-formed
// each ladder round. Fixed = courtmates stay partners; winners move
// together, losers too.
enum class KOCPartnerMode(val rawValue: String) {
    ROTATING("rotating"),
    FIXED("fixed");

    companion object {
        val DEFAULT: KOCPartnerMode = ROTATING
        /**
         * Unknown raw strings give null. Callers can fall back to DEFAULT.
         */
        fun fromRawValue(raw: String): KOCPartnerMode? = entries.firstOrNull { it.rawValue == raw }
    }
}
