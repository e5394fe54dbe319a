/*
 * Marks whether a result entry came from local records or was received.
 */
package com.tellarex.core.results

enum class OnePadelResultProvenance {
    LOCAL,
    RECEIVED,
}
