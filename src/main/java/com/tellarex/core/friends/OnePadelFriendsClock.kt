package com.tellarex.core.friends

/** Wall clock for the friends store, in epoch milliseconds. */
internal object OnePadelFriendsClock : () -> Long {
    /**
     * Wall-clock time that moves if the device clock is changed, so it is unsuitable for measuring
     * durations.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
