package com.tellarex.core.backend

/**
 * The category given when reporting another player; [rawValue] is its wire string.
 */
enum class OnePadelReportReason(val rawValue: String) {
    /**
     * rawValue is the wire string; changing it changes what the server receives.
     */
    ABUSE("abuse"),
    FAKE("fake"),
    INAPPROPRIATE("inappropriate"),
    NO_SHOW("no_show"),
    OTHER("other"),
}
