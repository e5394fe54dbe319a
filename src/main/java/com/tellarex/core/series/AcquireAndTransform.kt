package com.tellarex.core.series

import kotlinx.coroutines.sync.Semaphore

/**
 * Acquires a permit, runs [transform], and always releases.
 */
internal suspend fun <T, R> Semaphore.acquireAndTransform(item: T, transform: suspend (T) -> R): R {
    // Outside try: if cancelled while waiting, no permit is held to release.
    acquire()
    try {
        return transform(item)
    } finally {
        release()
    }
}
