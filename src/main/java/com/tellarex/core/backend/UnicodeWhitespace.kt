/*
 * Matches runs of ASCII whitespace, Unicode separator characters or the next-line character
 * U+0085.
 */
package com.tellarex.core.backend

import kotlin.text.Regex

val unicodeWhitespace =
    Regex("[\\s\\p{Z}\\u0085]+")
