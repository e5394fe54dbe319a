package com.tellarex.watchlink

/**
 * Phone and watch may write the same UUID in different case, so IDs compare ignoring case. Called
 * both as `a.sameId(b)` and `sameId(a, b)`.
 */
internal val sameId: String.(String) -> Boolean = { other -> equals(other, ignoreCase = true) }
