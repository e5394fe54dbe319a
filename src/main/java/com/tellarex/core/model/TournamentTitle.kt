package com.tellarex.core.model

import com.tellarex.engine.TournamentFormatID
import com.tellarex.engine.TournamentFormatRegistry

/** Default title policy for editable names. */
object TournamentTitle {
    /** Uniform editor limit. */
    const val MAX_LENGTH = 40

    fun makeDefault(format: TournamentFormatID): String = TournamentFormatRegistry.descriptor(format).name

    /** Whether [title] is blank or still one of the implemented formats' default names. */
    fun isDefault(title: String): Boolean {
        // Surrounding whitespace is ignored, so a padded default name still counts as default.
        val trimmed = title.trimmingWhitespacesAndNewlines()
        if (trimmed.isEmpty()) return true

        val possible = TournamentFormatID.entries.filter { it.isImplemented }
        // With no implemented formats, only a blank title counts as default.
        if (possible.isEmpty()) return false
        // Exact, case-sensitive match against each implemented format's descriptor name.
        return possible.any { makeDefault(it) == trimmed }
    }

    /** [title] clamped to [MAX_LENGTH] graphemes, for editors. */
    fun clamped(title: String): String =
        if (title.graphemeCount() <= MAX_LENGTH) title else title.graphemePrefix(MAX_LENGTH)
}
