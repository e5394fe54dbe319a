package com.tellarex.app.platform.health

/** Whether/how a settled workout should be handed to Health Connect. */
enum class WorkoutInboxDecision {
    /** A write permission is already granted — write it now. */
    WRITE,

    /** No write permission yet and never asked — prompt the user. */
    ASK,

    /** User was already asked without granting, or Health Connect is unavailable. */
    DROP,
}
