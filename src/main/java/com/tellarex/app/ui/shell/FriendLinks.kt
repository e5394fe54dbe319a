package com.tellarex.app.ui.shell

import com.tellarex.app.AppContainer
import com.tellarex.engine.PersonID

import kotlinx.coroutines.launch

/**
 * Opens the person when it is already known, otherwise falls back to the
 * Circle tab.
 */
fun openFriendLink(
    personId: String,
    knowsPerson: (String) -> Boolean,
    actions: OnePadelShellActions,
    navigation: OnePadelNavigation,
) {
    if (knowsPerson(personId)) {
        actions.openPerson(personId, OnePadelTab.Circle)
        return
    }

    navigation.selectedTab = OnePadelTab.Circle
}

/**
 * Refreshes the friends list in the background, remembers the account if it
 * already added us, and tells whether the person is now known.
 */
fun AppContainer.prepareFriendLink(personId: String): Boolean {
    val id = PersonID(personId)
    appScope.launch { friends.refresh() }

    friends.list.value.addedMe(id)?.let { account ->
        people.rememberAccount(
            id = id,
            name = account.displayName,
            photoURL = account.photoUrl,
            authoritative = true,
        )
    }

    return people.person(id) != null
}
