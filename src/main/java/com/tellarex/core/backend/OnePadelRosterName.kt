package com.tellarex.core.backend

import java.text.Normalizer

/** Name helpers shared across the remote repositories. */
object OnePadelRosterName {
    private val whitespace = unicodeWhitespace

    /**
     * Trims and collapses whitespace, using the full Unicode whitespace class so exotic spaces
     * don't leave a stray gap in a name.
     */
    fun clean(name: String): String {
        // Empty pieces from leading, trailing or repeated whitespace are dropped: "  Ana   María "
        // becomes "Ana María".
        return whitespace.split(name).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * Diacritic-insensitive identity key: NFD-decompose the cleaned name, strip the combining
     * marks, then lowercase.
     */
    fun key(name: String): String {
        val decomposed = Normalizer.normalize(clean(name), Normalizer.Form.NFD)
        // Example: "  José " cleans to "José", decomposes to "Jose" plus a combining acute, and
        // keys as "jose".
        return decomposed.replace(marks, "").lowercase()
    }

    private val marks = Regex("\\p{Mn}+")
}
