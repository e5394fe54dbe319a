/*
 * Closed set of friend-source states, so a when over it can be exhaustive without an else branch.
 */
package com.tellarex.core.friends

import com.tellarex.core.backend.UserFacingMessage

sealed interface OnePadelFriendSourceStatus {
    data object NotConnected : OnePadelFriendSourceStatus
    /**
     * Only Connected and Failed carry data; the other states are singleton objects.
     */
    data class Connected(val found: Int) : OnePadelFriendSourceStatus
    data class Failed(val message: UserFacingMessage) : OnePadelFriendSourceStatus
    data object Working : OnePadelFriendSourceStatus
    data object NeedsPermission : OnePadelFriendSourceStatus
    data object Unavailable : OnePadelFriendSourceStatus
}
