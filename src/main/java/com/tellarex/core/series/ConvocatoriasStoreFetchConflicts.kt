package com.tellarex.core.series

import com.tellarex.core.backend.RemoteMyNameConflict
import java.util.concurrent.CancellationException

/**
 * Best-effort fetch of the caller's name conflicts. A fetch failure must not sink the rest of the
 * agenda fetch, so it yields `null` instead.
 */
internal suspend fun ConvocatoriasStore.fetchConflicts(): List<RemoteMyNameConflict>? =
    try {
        client.fetchMyNameConflicts()
    } catch (cancel: CancellationException) {
        // Do not swallow cooperative cancellation; it must unwind the coroutine chain.
        throw cancel
    } catch (e: Exception) {
        // Null marks a failed fetch, which callers can tell apart from an empty list meaning no
        // conflicts.
        null
    }
