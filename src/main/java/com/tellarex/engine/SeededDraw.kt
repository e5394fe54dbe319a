package com.tellarex.engine

/**
 * Deterministic PRNG (SplitMix64) — same seed yields the same sequence and
 * therefore the same shuffle. NOT cryptographically secure.
 */
class SeededDraw(seed: ULong) {
    private var state: ULong = seed

    /** Next 64 pseudo-random bits. */
    fun next(): ULong {
        // ULong addition wraps modulo 2^64, so the state never overflows with an error.
        state += 0x9E3779B97F4A7C15uL
        var z = state
        z = (z xor (z shr 30)) * 0xBF58476D1CE4E5B9uL
        z = (z xor (z shr 27)) * 0x94D049BB133111EBuL
        z = z xor (z shr 31)
        return z
    }

    /** Fisher–Yates shuffle with the seeded PRNG (non-mutating). */
    fun <T> shuffled(items: List<T>): List<T> {
        // The shuffle works on a copy, and empty or single-item lists come back unchanged.
        val result = items.toMutableList()
        var i = result.size - 1
        while (i > 0) {
            // j falls in 0..i, so an item may stay in place; i = 3 uses next() % 4.
            val j = (next() % (i + 1).toULong()).toInt()
            val tmp = result[i]
            result[i] = result[j]
            result[j] = tmp
            i--
        }
        return result
    }
}
