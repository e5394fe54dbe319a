package com.tellarex.app.ui.components

import kotlin.math.min

// Deterministic numeric stream seeded from an avatar key. A lowercase hex key
// (the SHA-256 from [OnePadelLandscapeKey]) maps straight to four 32-bit words;
// anything else is hashed first. Arithmetic is 32-bit wrap-around on Int, and
// shifts use `ushr` for unsigned right shifts. The output is scaled through
// `.toUInt()` so it is read as unsigned.
class OnePadelLandscapeRandom(key: String) {
    private var a: Int
    private var b: Int
    private var c: Int
    private var d: Int

    init {
        // Only keys of 32+ hex chars are used as-is. Anything else is hashed to 64 chars, so the
        // four 8-char words always fit.
        val hex = if (isHexKey(key)) key else OnePadelLandscapeKey.sha256Hex(key)
        a = initWord(hex, 0)
        b = initWord(hex, 1)
        c = initWord(hex, 2)
        d = initWord(hex, 3)
        for (i in 0 until 15) next() // discard the first outputs after seeding
    }

    // The 8 hex chars starting at offset*8 as a 32-bit word, or 0 if they don't parse.
    private fun initWord(hex: String, offset: Int): Int {
        val start = offset * 8
        // Eight hex digits can exceed Int.MAX_VALUE, so they are parsed unsigned and then
        // reinterpreted. For example, "ffffffff" becomes -1.
        return hex.substring(start, start + 8).toUIntOrNull(16)?.toInt() ?: 0
    }

    // One 32-bit generator step, mapped to a Double in [0, 1).
    fun next(): Double {
        val t = a + b
        a = b xor (b ushr 9)
        b = c + (c shl 3)
        c = (c shl 21) or (c ushr 11)
        d += 1
        val u = t + d
        c += u
        // Dividing by 2^32 keeps the result below 1.
        return u.toUInt().toDouble() / 4294967296.0
    }

    fun between(low: Double, high: Double): Double = low + (high - low) * next()

    /**
     * min guards against rounding that reaches count. It expects count > 0.
     */
    fun index(count: Int): Int = min(count - 1, (next() * count).toInt())

    // A key of at least 32 lowercase hex chars is used as the seed directly.
    private fun isHexKey(key: String): Boolean =
        key.length >= 32 && key.all { it in '0'..'9' || it in 'a'..'f' }
}
