package com.tellarex.core.organizer

/** The device's wall clock, the organizer's default time source. */
public object PlatformClock {
    public fun nowEpochMillis(): Long = System.currentTimeMillis()
}
