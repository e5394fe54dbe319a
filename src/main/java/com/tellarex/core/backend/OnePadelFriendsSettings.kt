package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/** This account's friends preferences. */
@Serializable
data class OnePadelFriendsSettings(
    /** Whether others can find this account. */
    val discoverable: Boolean,
    /** Whether the linked Facebook identity is saved. */
    val facebookSaved: Boolean,
    /** Whether Facebook sign-in is enabled for this account. */
    val facebookSignIn: Boolean,
)
