package com.tellarex.core.series

import java.util.concurrent.CancellationException

/** [runCatching] for suspending work: a cancellation is rethrown, never wrapped. */
internal suspend fun <T> runCatchingSuspend(block: suspend () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
