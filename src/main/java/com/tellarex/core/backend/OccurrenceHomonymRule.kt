package com.tellarex.core.backend

/**
 * Reglas del servidor para homónimos de una convocatoria.
 */
enum class OccurrenceHomonymRule(override val code: String) : ServerRule {
    NOT_MERGEABLE("homonym_not_mergeable"), NOTHING_TO_MARK("homonym_nothing_to_mark"), NOT_ORGANIZER("homonym_not_organizer");

    companion object {
        /**
         * Maps a server message to one of these rules via each entry's code.
         */
        fun from(serverMessage: String) = ruleIn(entries, serverMessage)
    }
}
