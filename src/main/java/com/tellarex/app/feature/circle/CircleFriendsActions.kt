package com.tellarex.app.feature.circle

import com.tellarex.core.friends.OnePadelFriendsFilter
import com.tellarex.engine.PersonID

/** Callbacks for the circle's friends section. */
class CircleFriendsActions(
    val onFilter: (OnePadelFriendsFilter) -> Unit,
    val onOpenPerson: (String) -> Unit,
    /** Opens the account for a person, given its [PersonID] and two strings. */
    val onOpenAccount: (PersonID, String, String?) -> Unit,
    /** Adds a person, given its [PersonID] and two strings. */
    val onAdd: (PersonID, String, String?) -> Unit,
    /** Opens the find-friends flow. */
    val onFindFriends: () -> Unit,
)
