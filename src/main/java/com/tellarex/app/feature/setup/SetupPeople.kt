package com.tellarex.app.feature.setup

import com.tellarex.engine.PersonID
import com.tellarex.engine.PlayerGender

/**
 * The host hooks the setup consumes — people suggestions, account and photo checks, name resolution,
 * add-me, and remembered genders. Each defaults to an offline no-op that a host can override.
 */
class SetupPeople(
    val viewer: SetupViewer? = null,
    val suggestions: (query: String, alsoExcluding: Set<PersonID>, excludingNames: Set<String>) -> List<SetupSuggestion> =
        { _, _, _ -> emptyList() },
    val isAccount: (PersonID) -> Boolean = { it == viewer?.personId },
    val hasPhoto: (PersonID) -> Boolean = { false },
    val personName: (PersonID) -> String? = { null },
    val resolve: (squadID: String, personID: PersonID?) -> PersonID? = { _, id -> id },
    val onAddMe: () -> Unit = {},
    /** Remembered gender for a person (null when unknown). */
    val gender: (PersonID) -> PlayerGender? = { null },
    /** Persist the genders chosen per person. */
    val rememberGenders: (List<Pair<PersonID, PlayerGender>>) -> Unit = {},
)
