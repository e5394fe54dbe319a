package com.tellarex.core.friends

import com.tellarex.core.backend.OnePadelAddedMe
import com.tellarex.core.backend.OnePadelSuggestedPerson
import com.tellarex.core.people.OnePadelPeopleBook
import com.tellarex.core.results.OnePadelCircleBoard
import com.tellarex.core.results.OnePadelCircleEntry
import com.tellarex.engine.PersonID

/**
 * The pure read model of the viewer's **Friends**: the identity-anchored
 * [OnePadelCircleBoard], the [OnePadelFriendEntry] set and the "added me" rows.
 * Value-comparable for cheap UI equality; derived maps are computed lazily on
 * first use.
 */
data class OnePadelFriendsList(
    val viewer: PersonID? = null,
    val board: OnePadelCircleBoard? = null,
    val friends: List<OnePadelFriendEntry> = emptyList(),
    val addedMe: List<OnePadelAddedMe> = emptyList(),
) {
    /**
     * Built once on first use and not part of equals or copy. With duplicate ids the last entry
     * wins, though the builder emits each person once.
     */
    private val byId: Map<PersonID, OnePadelFriendEntry> by lazy {
        friends.associateBy { it.personId }
    }

    /**
     * Friends ‚Üí recency timestamp; `null` when a friend's recency is unknown.
     */
    val recency: Map<PersonID, Long?> by lazy {
        // A null value means a friend with unknown recency, so test membership with containsKey
        // rather than a null get.
        friends.associate { it.personId to it.recencyEpochMillis }
    }

    fun contains(personId: PersonID): Boolean = byId.containsKey(personId)

    fun friend(personId: PersonID): OnePadelFriendEntry? = byId[personId]

    /** The "added me" row for [personId], if one is shown. */
    fun addedMe(personId: PersonID): OnePadelAddedMe? =
        addedMe.firstOrNull { it.personId == personId }

    /**
     * The board's rows in the requested order, narrowed to the viewer's friends by
     * identity, not name. Empty when the filter carries no sort or there is no board.
     */
    fun ranked(filter: OnePadelFriendsFilter): List<OnePadelCircleEntry> =
        board?.rows(filter.sort ?: return emptyList())
            .orEmpty()
            .filter { contains(it.personID) }

    /**
     * The visible friend list. `query` empty ‚Üí everyone; otherwise a contains match
     * over the folded name.
     */
    fun matching(query: String): List<OnePadelFriendEntry> {
        val needle = OnePadelPeopleBook.fold(query)
        // An empty folded query returns the list itself, in its existing order.
        if (needle.isEmpty()) return friends
        return friends.filter { OnePadelPeopleBook.fold(it.name).contains(needle) }
    }

    /**
     * The suggestion rail, filtered by [query] and the user's [hidden] persons:
     * never the viewer, never a friend, never a hidden person; the rail's own
     * order is preserved.
     */
    fun suggestions(
        suggestions: List<OnePadelSuggestedPerson>,
        query: String,
        hidden: Set<PersonID>,
    ): List<OnePadelSuggestedPerson> {
        val needle = OnePadelPeopleBook.fold(query)
        // Keeps the first occurrence of each id. An id is recorded once it passes the identity
        // checks, before the name test, so a later copy is dropped even if only that copy would
        // match the query.
        val seen = HashSet<PersonID>()
        return suggestions.filter { suggestion ->
            val id = suggestion.account.personId
            id !in byId &&
                id != viewer &&
                id !in hidden &&
                seen.add(id) && // the rail must never offer one person twice
                (needle.isEmpty() ||
                    OnePadelPeopleBook.fold(suggestion.account.displayName)
                        .contains(needle))
        }
    }
}
