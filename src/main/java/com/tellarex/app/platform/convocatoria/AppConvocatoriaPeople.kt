package com.tellarex.app.platform.convocatoria

import com.tellarex.core.people.OnePadelHiddenPeople
import com.tellarex.core.people.OnePadelPeopleBook
import com.tellarex.core.profile.ProfileStore
import com.tellarex.core.series.ConvocatoriaPeople
import com.tellarex.core.series.ConvocatoriaPerson
import com.tellarex.engine.PersonID

/**
 * [ConvocatoriaPeople] from the app's people book: hidden people are left out, and friends come
 * first in [relationOrder]'s recency.
 */
class AppConvocatoriaPeople(
    private val peopleBook: OnePadelPeopleBook,
    private val hiddenPeople: OnePadelHiddenPeople,
    private val profiles: ProfileStore,
    private val relationOrder: () -> Map<PersonID, Long?>,
) : ConvocatoriaPeople {

    /** The own profile's person; an empty profile counts as none. */
    override val myPersonId: PersonID?
        get() = profiles.profile.value?.takeUnless { it.isEmpty }?.personID

    override fun suggestions(
        matching: String?,
        excluding: Set<PersonID>,
        limit: Int,
    ): List<ConvocatoriaPerson> =
        peopleBook.suggestions(
            text = matching.orEmpty(),
            excluding = excluding,
            hidden = hiddenPeople.hidden.value,
            limit = limit,
            // A friend whose recency is unknown still counts as a friend, after the dated ones.
            friendsRecency = relationOrder().mapValues { it.value ?: Long.MIN_VALUE },
        ).map {
            ConvocatoriaPerson(
                id = it.id,
                name = it.name,
                photoUrl = it.photoURL,
                hasAccount = it.hasAccount,
                uses = it.uses,
                lastUsedEpochMillis = it.lastUsedEpochMillis,
            )
        }

    override fun rememberAccount(id: PersonID, name: String?) {
        peopleBook.rememberAccount(id, name.orEmpty(), photoURL = null)
    }
}
