/*
 * Holds a player record; ids default to fresh random UUIDs in uppercase, using the root locale.
 */
package com.tellarex.engine

import java.util.Locale
import java.util.UUID

data class Player(
    val id: String = newIdentifier(),
    val name: String,
    val personID: PersonID? = null,
    val gender: PlayerGender? = null,
    val club: PlayerClub? = null
)

fun newIdentifier(): String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
