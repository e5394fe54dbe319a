package com.tellarex.core.backend

/** Where a series invite landed. */
enum class SeriesInviteResult(val rawValue: String) {
    /**
     * Only SENT and ALREADY_SENT count as delivered; adding another delivered outcome means
     * updating isDelivered.
     */
    SENT("sent"),
    ALREADY_SENT("already_sent"),
    NO_ACCOUNT("no_account"),
    BLOCKED("blocked"),

    /**
     * Self-invite / already a member (distinct from `ALREADY_SENT`, which is an
     * existing *pending* invite).
     */
    NOT_ALLOWED("not_allowed"),

    /** Live audience hit the hard cap. */
    LIMIT_REACHED("limit_reached"),
    ALREADY_IN("already_in"),

    /** Series not open. */
    NOT_OPEN("not_open"),

    /** The invite was declined; never counted as delivered by `isDelivered`. */
    DECLINED("declined");

    /** Whether the invite was delivered to the target (`SENT` or `ALREADY_SENT`). */
    val isDelivered: Boolean
        get() = this == SENT || this == ALREADY_SENT

    /**
     * Unknown server strings become NOT_ALLOWED, so an unrecognised outcome is never reported as
     * delivered.
     */
    companion object {
        /** An unknown outcome is treated as `NOT_ALLOWED`. */
        fun parse(rawValue: String): SeriesInviteResult =
            entries.firstOrNull { it.rawValue == rawValue } ?: NOT_ALLOWED
    }
}
