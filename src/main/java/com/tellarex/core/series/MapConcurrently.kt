package com.tellarex.core.series

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Each item is transformed in its own coroutine; the semaphore bounds how many run at once.
internal suspend fun <T, R> List<T>.mapConcurrently(
    permits: Semaphore,
    transform: suspend (T) -> R,
): List<R> =
    coroutineScope {
        // Results keep input order; if any transform throws, coroutineScope cancels the others and
        // rethrows.
        map { item -> async { permits.withPermit { transform(item) } } }
            .awaitAll()
    }
