/*
 * Regular versus playoff origin of a fact, with lowercase rawValue.
 */
package com.tellarex.core.results

enum class MatchFactPhase(val rawValue: String) {
    REGULAR("regular"),
    PLAYOFF("playoff"),
}
