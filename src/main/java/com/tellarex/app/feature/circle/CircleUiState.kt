package com.tellarex.app.feature.circle

import com.tellarex.core.backend.OnePadelKnownAccount
import com.tellarex.core.backend.OnePadelSuggestedPerson
import com.tellarex.core.friends.OnePadelFriendEntry
import com.tellarex.core.friends.OnePadelFriendsFilter
import com.tellarex.core.friends.OnePadelFriendsList
import com.tellarex.core.results.OnePadelCircleEntry

/**
 * The whole My Circle UI model — what the screen renders and the single place
 * its derivations live.
 *
 * [friends] is the friends directory; [ranked] is that set hydrated against the
 * locally-held records. [suggested] ("People you may know") and [online] (the
 * remote search results) belong to the search; [rateLimited] flags that the last
 * remote query was throttled.
 */
data class CircleUiState(
    val list: OnePadelFriendsList = OnePadelFriendsList(),
    val filter: OnePadelFriendsFilter = OnePadelFriendsFilter.ALL,
    val query: String = "",
    /**
     * The search row is open even with a blank query. A typed query implies it
     * too ([isSearching]).
     */
    val searchActive: Boolean = false,
    val friends: List<OnePadelFriendEntry> = emptyList(),
    val ranked: List<OnePadelCircleEntry> = emptyList(),
    val suggested: List<OnePadelSuggestedPerson> = emptyList(),
    val online: List<OnePadelKnownAccount> = emptyList(),
    val rateLimited: Boolean = false,
) {
    /** A search is open — either a query is typed or the search row is active. */
    val isSearching: Boolean get() = query.isNotBlank() || searchActive

    /** A search query returned nothing in any of the visible sources. */
    val nothingFound: Boolean
        get() = query.isNotBlank() && online.isEmpty() && suggested.isEmpty() &&
            (if (filter == OnePadelFriendsFilter.ALL) friends.isEmpty() else ranked.isEmpty())

    /** No viewer profile yet. */
    val needsProfile: Boolean get() = list.viewer == null

    /** The whole section is empty (no search, no friends). */
    val isEmpty: Boolean get() = !isSearching && list.friends.isEmpty()
}
