package com.tellarex.core.backend

/** The message to show for a [UserFacingError], with its arguments. */
data class UserFacingMessage(
    val error: UserFacingError,
    val args: List<String> = emptyList(),
)
