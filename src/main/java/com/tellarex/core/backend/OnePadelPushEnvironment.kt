package com.tellarex.core.backend

/** Push environment; [rawValue] is the value sent to the backend. */
enum class OnePadelPushEnvironment(val rawValue: String) {
    /**
     * The backend receives [rawValue], so renaming a constant leaves the value sent unchanged.
     */
    SANDBOX("sandbox"),
    PRODUCTION("production"),
}
