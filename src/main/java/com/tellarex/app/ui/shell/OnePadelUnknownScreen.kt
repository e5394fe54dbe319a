package com.tellarex.app.ui.shell

/** Hard error for a back-stack entry with no registered screen. */
private val OnePadelUnknownScreen: (Any) -> Nothing = { key ->
    error("Unknown screen $key")
}
