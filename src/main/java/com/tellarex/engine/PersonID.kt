/*
 * Identifies a person by a raw string, generated by newIdentifier when omitted; data-class
 * equality compares that string.
 */
package com.tellarex.engine

data class PersonID(val rawValue: String = newIdentifier()) {
    /**
     * An alias that returns rawValue unchanged.
     */
    val id: String get() = rawValue
}
