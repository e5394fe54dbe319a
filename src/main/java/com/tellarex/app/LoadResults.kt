package com.tellarex.app

/** Loads the results reader. */
internal suspend fun AppContainer.loadResults() {
    // Suspends until the results reader's load returns; call it from a coroutine.
    results.load()
}
