/*
 * Swift-style string helpers that count and cut strings by grapheme clusters found with
 * BreakIterator, not by UTF-16 units.
 */
package com.tellarex.core.model

import java.text.BreakIterator

// ---------- Swift-String parity helpers ----------
//
// `trimmingWhitespaces` strips the Swift `whitespaces` set: tab plus
// category Zs (space separators).
// `trimmingWhitespacesAndNewlines` uses Kotlin's `trim()`.

private fun isSwiftWhitespace(ch: Char): Boolean {
    val cp = ch.code
    if (cp == 0x09) return true
    return Character.getType(ch).toByte() == Character.SPACE_SEPARATOR
}

fun String.trimmingWhitespaces(): String = trim { isSwiftWhitespace(it) }

fun String.trimmingWhitespacesAndNewlines(): String = trim()

fun String.graphemeCount(): Int {
    val iter = BreakIterator.getCharacterInstance()
    iter.setText(this)
    var count = 0
    // Each boundary reached before DONE closes one grapheme, so an empty string counts 0.
    while (iter.next() != BreakIterator.DONE) count++
    return count
}

fun String.graphemePrefix(n: Int): String {
    val iter = BreakIterator.getCharacterInstance()
    iter.setText(this)
    var end = 0
    repeat(n) {
        val next = iter.next()
        // Running out of graphemes before n returns the whole string.
        if (next == BreakIterator.DONE) return this
        end = next
    }
    // end is the UTF-16 offset after the nth grapheme, and an n of zero or less gives an empty
    // string.
    return substring(0, end)
}
