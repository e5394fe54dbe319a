package com.tellarex.core.backend

/**
 * The platform half of [OnePadelPushRegistrar]: what it needs from the OS.
 */
interface OnePadelPushSystem {
    /**
     * The current push registration token, or null when it's unavailable.
     */
    suspend fun deviceToken(): String?

    /**
     * Whether remote notifications are currently allowed.
     */
    fun notificationsAllowed(): Boolean
}
