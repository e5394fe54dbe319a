package com.tellarex.app.ui.components

/**
 * Reads the homonym marker out of a display name: a number in parentheses at the end of the
 * name, preceded by a space.
 */
object OnePadelHomonymMark {

    /** The number of the mark, e.g. `Name (2)` → 2; `null` when the name carries no mark. */
    fun of(name: String): Int? {
        val trimmed = name.trim()
        if (!trimmed.endsWith(")")) return null
        val open = trimmed.lastIndexOf('(')
        if (open <= 0 || trimmed[open - 1] != ' ') return null
        val number = trimmed.substring(open + 1, trimmed.length - 1)
        // The digit check rejects signed marks such as (-2), which toIntOrNull would accept.
        if (number.isEmpty() || number.any { !it.isDigit() }) return null
        // Too many digits overflow Int and give null.
        return number.toIntOrNull()
    }
}
