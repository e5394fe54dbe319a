package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/** Sets the caller's mark on a person. */
@Serializable
internal class SetFriendMarkRequest(
    val pPersonId: String,
    val pState: String,
)
