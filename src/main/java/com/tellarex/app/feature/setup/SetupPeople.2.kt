package com.tellarex.app.feature.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellarex.app.AppContainer
import com.tellarex.core.profile.UserProfile
import com.tellarex.engine.PersonID
import com.tellarex.engine.PlayerGender

/**
 * The people the setup wizard borrows from the roster
 * ([AppContainer.people]); this is just the slice the wizard needs, shaped so
 * the composable stays "dumb" and testable. Built by [rememberSetupPeople].
 */
internal data class SetupPeople(
    /** The account holder, when signed in with a non-empty profile. */
    val viewer: SetupViewer? = null,
    /** Roster suggestions for a query, leaving out the excluded ids and names. */
    val suggest: (query: String, excluding: Set<PersonID>, excludingNames: Set<String>) -> List<SetupSuggestion> = { _, _, _ -> emptyList() },
    /** True for a person with an account, or for the account holder. */
    val isFriend: (PersonID) -> Boolean = { false },
    /** True when the person has a profile picture. */
    val hasPhoto: (PersonID) -> Boolean = { false },
    /** The person's name. Null when not on the roster. */
    val nameOf: (PersonID) -> String? = { null },
    /** Resolves a typed name to a person id, given a fallback id. */
    val resolve: (typed: String, fallbackId: PersonID) -> PersonID = { _, fallbackId -> fallbackId },
    /** Persist the account holder to the roster. */
    val rememberViewer: () -> Unit = {},
    /** The person's gender. Null when not on the roster. */
    val gender: (PersonID) -> PlayerGender? = { null },
    /** Store gender hints in the roster. */
    val rememberGenders: (List<Pair<PersonID, PlayerGender>>) -> Unit = {},
)

/**
 * Collects the profile, hidden list, roster and friends while the lifecycle is at least STARTED,
 * and rebuilds the bundle whenever any of them changes.
 */
@Composable
internal fun rememberSetupPeople(container: AppContainer): SetupPeople {
    val user by container.profiles.profile.collectAsStateWithLifecycle()
    val hidden by container.hiddenPeople.hidden.collectAsStateWithLifecycle()
    val peopleList by container.people.people.collectAsStateWithLifecycle()
    val friendList by container.friends.list.collectAsStateWithLifecycle()

    // All four values are keys: the lambdas capture user, hidden and friendList, and a roster
    // change yields a new instance so readers recompose even though lookups read container.people
    // directly.
    return remember(user, hidden, peopleList, friendList) {
        val people = container.people
        // An empty profile counts as signed out, so there is no viewer and rememberViewer does
        // nothing.
        val someone = user?.takeUnless { it.isEmpty }
        // The account holder's photo comes from the profile, not the roster, and any Photo other
        // than None counts.
        SetupPeople(
            viewer = someone?.let { SetupViewer(it.name, it.personID) },
            suggest = { query, excluding, excludingNames ->
                people.suggestions(
                    query,
                    excluding,
                    excludingNames,
                    user?.personID,
                    hidden,
                    recency = friendList.recency,
                ).map { SetupSuggestion(it.id, it.name) }
            },
            isFriend = { id ->
                val p = people.person(id)
                (p != null && p.hasAccount) || id == user?.personID
            },
            hasPhoto = { id ->
                if (user?.personID == id) user?.photo !is UserProfile.Photo.None
                else people.person(id)?.photoURL != null
            },
            nameOf = { id -> people.person(id)?.name },
            resolve = { typed, id -> people.resolve(typed, id) },
            rememberViewer = { someone?.let { people.rememberSelf(it) } },
            gender = { id -> people.person(id)?.gender },
            rememberGenders = people::rememberGenders,
        )
    }
}
