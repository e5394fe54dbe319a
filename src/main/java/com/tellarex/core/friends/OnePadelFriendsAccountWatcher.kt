package com.tellarex.core.friends

import kotlinx.coroutines.flow.Flow

/**
 * Reacts to account changes for [OnePadelFriends]: each new account is handed to the store, then a
 * refresh runs.
 */
internal class OnePadelFriendsAccountWatcher(
    private val friends: OnePadelFriends,
    private val accountChanges: Flow<String?>,
) {
    /**
     * Collects the account-change flow; returns only when the flow completes.
     */
    suspend fun run() {
        accountChanges.collect { accountID ->
            friends.accountDidChange(accountID)
            // Runs only after accountDidChange returns, so the refresh uses the new account,
            // including a null one. The next change waits until this refresh finishes.
            friends.refresh()
        }
    }
}
