package com.tellarex.core.backend

/** Server reply to setting a friend mark. */
enum class OnePadelFriendMarkReply(val rawValue: String) {
    /**
     * Each rawValue is the reply's string on the wire.
     */
    OK("ok"),
    SELF("self"),
    BLOCKED("blocked"),
    RATE_LIMITED("rate_limited"),
}
