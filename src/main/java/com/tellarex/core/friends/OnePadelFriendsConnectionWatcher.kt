package com.tellarex.core.friends

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter

/**
 * Reacts to connectivity for [OnePadelFriends]: refreshes whenever the host reports connected.
 */
internal class OnePadelFriendsConnectionWatcher(
    private val friends: OnePadelFriends,
    private val isConnected: Flow<Boolean>,
) {
    /**
     * Collects the connectivity flow and refreshes on every `true` value; returns only when the flow
     * completes.
     */
    suspend fun run() {
        // False values are dropped. Repeated true values each trigger a refresh, and the next
        // value waits until the current refresh finishes.
        isConnected.filter { it }.collect {
            friends.refresh()
        }
    }
}
