package com.tellarex.core.series

/**
 * Runs [work] and records in [saved] that it completed.
 */
class SaveWork(
    private val work: suspend () -> Unit,
) {
    var saved = false
        private set

    suspend operator fun invoke() {
        // If work throws, saved stays false.
        work()
        saved = true
    }
}
