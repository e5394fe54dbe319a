package com.tellarex.core.friends

import com.tellarex.core.backend.OnePadelFriendAccount
import com.tellarex.engine.PersonID

/**
 * A friend: their account plus the contact sources they came from. Identity
 * fields delegate to the [account].
 */
data class OnePadelFriend(
    val account: OnePadelFriendAccount,
    val sources: List<OnePadelContactSource>,
) {
    /**
     * These read from account on each access, so they always match it, and equality still covers
     * account and sources.
     */
    val personId: PersonID get() = account.personId
    val displayName: String get() = account.displayName
    val photoUrl: String? get() = account.photoUrl
    val contactName: String? get() = account.contactName
}
