package com.tellarex.app.feature.setup

import com.tellarex.engine.PersonID
import com.tellarex.engine.PlayerGender
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellarex.app.AppContainer
import com.tellarex.core.profile.UserProfile

/**
 * The host hooks the setup consumes — people suggestions, account and photo checks, name resolution,
 * add-me, and remembered genders. Each defaults to an offline no-op that a host can override.
 */
class SetupPeople(
    /** The account holder, when signed in with a non-empty profile. */
    val viewer: SetupViewer? = null,
    /** Roster suggestions for a query, leaving out the excluded ids and names. */
    val suggestions: (query: String, alsoExcluding: Set<PersonID>, excludingNames: Set<String>) -> List<SetupSuggestion> =
        { _, _, _ -> emptyList() },
    /** True for a person with an account, or for the account holder. */
    val isAccount: (PersonID) -> Boolean = { it == viewer?.personId },
    /** True when the person has a profile picture. */
    val hasPhoto: (PersonID) -> Boolean = { false },
    /** The person's name. Null when not on the roster. */
    val personName: (PersonID) -> String? = { null },
    /** Resolves a typed name to a person id, given a fallback id. */
    val resolve: (name: String, personID: PersonID?) -> PersonID? = { _, id -> id },
    /** Persist the account holder to the roster. */
    val onAddMe: () -> Unit = {},
    /** Remembered gender for a person (null when unknown). */
    val gender: (PersonID) -> PlayerGender? = { null },
    /** Persist the genders chosen per person. */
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
            suggestions = { query, excluding, excludingNames ->
                people.suggestions(
                    query,
                    excluding,
                    excludingNames,
                    user?.personID,
                    hidden,
                    friendsRecency = friendList.recency.mapValues { it.value ?: Long.MIN_VALUE },
                ).map { SetupSuggestion(it.id, it.name) }
            },
            isAccount = { id ->
                val p = people.person(id)
                (p != null && p.hasAccount) || id == user?.personID
            },
            hasPhoto = { id ->
                if (user?.personID == id) user?.photo !is UserProfile.Photo.None
                else people.person(id)?.photoURL != null
            },
            personName = { id -> people.person(id)?.name },
            resolve = { typed, id -> people.resolve(typed, id) },
            onAddMe = { someone?.let { people.rememberSelf(it) } },
            gender = { id -> people.person(id)?.gender },
            rememberGenders = people::rememberGenders,
        )
    }
}
