package com.tellarex.app.platform.round

/**
 * The situation in which the alerts permission is asked for: the
 * round timer, the event as a whole, or a player joining an event.
 */
enum class OnePadelAlertsPromptContext { Round, Event, Joined }
