package com.tellarex.app.feature.person

import com.tellarex.core.backend.OnePadelKnownAccount
import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.core.friends.OnePadelFriendsList
import com.tellarex.engine.PersonID

// Sign-in state, friends and account previews used by the person screen.
internal class PersonSession(
    val signedIn: Boolean,
    val blockError: Pair<UserFacingMessage?, Boolean>,
    val friends: OnePadelFriendsList,
    val rateLimited: Boolean,
    val previews: Map<PersonID, OnePadelKnownAccount>,
)
