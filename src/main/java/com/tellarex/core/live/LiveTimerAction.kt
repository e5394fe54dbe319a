package com.tellarex.core.live

/** The action a timer change performs. */
public enum class LiveTimerAction(public val rawValue: String) {
    /**
     * Each rawValue is the lowercase form of its constant's name.
     */
    START("start"),
    PAUSE("pause"),
    RESUME("resume"),
    ADD("add"),
    SET("set"),
    END("end"),
}
