/*
 * Loads a user's cached agenda snapshot, giving null instead of an exception when loading fails.
 */
package com.tellarex.core.series

import java.util.concurrent.CancellationException

internal suspend fun loadCachedAgendaSnapshot(
    cache: OnePadelAgendaCache,
    userId: String,
): OnePadelAgendaCache.Snapshot? =
    try {
        cache.load(userId)
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the coroutine stops rather than reading as a cache miss.
        throw exception
    } catch (_: Exception) {
        null
    }
