/*
 * Holds one person record with usage data, an optional photo URL, an account flag and gender, and
 * derives display initials from the name.
 */
package com.tellarex.core.people

import com.tellarex.engine.PersonID
import com.tellarex.engine.PlayerGender

/**
 * Initials split only on spaces and skip empty pieces, so "  ana  maria lopez" gives "AM", and a
 * name of only spaces gives an empty string.
 */
data class OnePadelPerson(
    val id: PersonID,
    val name: String,
    val lastUsedEpochMillis: Long,
    val uses: Int,
    val photoURL: String? = null,
    val hasAccount: Boolean = false,
    val gender: PlayerGender? = null,
) {
    // Inicials de les dues primeres paraules no buides del nom, en majúscules.
    val initials: String
        get() = name
            .split(' ')
            .filter { it.isNotEmpty() }
            .take(2)
            .mapNotNull { word -> word.firstOrNull() }
            .joinToString("")
            .uppercase()
}
