/*
 * Holds a dialect's singular and plural organizer words, with getters that uppercase the first
 * character using the root locale.
 */
package com.tellarex.core.model

import java.util.Locale

/**
 * Region-specific organizer terms.
 */
data class OnePadelTerm(
    val one: String,
    val many: String,
) {
    val oneCapitalized: String
        get() = one.replaceFirstChar { it.uppercase(Locale.ROOT) }

    val manyCapitalized: String
        get() = many.replaceFirstChar { it.uppercase(Locale.ROOT) }
}
