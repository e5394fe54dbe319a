package com.tellarex.app.ui.components

import java.util.concurrent.ConcurrentHashMap

/**
 * App-scoped memory of avatar URLs that failed to resolve.
 */
internal object MissingThumbnails {
    /**
     * Backed by a concurrent map, so any thread can add or check URLs without a lock.
     */
    val urls: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()
}
