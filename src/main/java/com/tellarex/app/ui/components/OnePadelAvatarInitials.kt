package com.tellarex.app.ui.components

object OnePadelAvatarInitials {
    fun make(name: String): String {
        val trimmed = name.trim()
        val mark = OnePadelHomonymMark.of(trimmed)
        if (mark != null) {
            // A homonym gets its first letter followed by its homonym number.
            return trimmed.first().uppercaseChar().toString() + mark.toString()
        }
        // Repeated spaces leave empty pieces, which are dropped. "ana maria lopez" gives "AM", and
        // a blank name gives "".
        val words = trimmed.split(' ').filter { it.isNotEmpty() }.take(2)
        return words.mapNotNull { it.firstOrNull()?.uppercaseChar() }.joinToString("")
    }
}
