package com.tellarex.core.backend

/**
 * Normalización y longitud de texto de la sede.
 */
object ConvocatoriaSiteText {
    private val whitespace = unicodeWhitespace

    fun line(text: String?): String? {
        text ?: return null
        // Any run of whitespace, including line breaks, becomes one space, so "  a \n b " gives "a
        // b"; blank input gives null.
        return text.split(whitespace).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }
    }

    fun text(text: String?): String? {
        text ?: return null
        return text.trim().ifEmpty { null }
    }

    /** Longitud en puntos de código Unicode. */
    fun length(text: String?): Int = text?.codePointCount(0, text.length) ?: 0
}
