package com.tellarex.core.friends

/** Result of a friend change. */
enum class OnePadelFriendChange { SAVED, PENDING, REFUSED, RATE_LIMITED }
