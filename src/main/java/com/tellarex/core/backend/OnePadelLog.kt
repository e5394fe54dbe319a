package com.tellarex.core.backend

/** Forwards non-fatal warnings to a replaceable sink, which does nothing by default. */
object OnePadelLog {
    /**
     * Volatile so a sink set on one thread is seen by every other thread.
     */
    @Volatile
    var sink: (category: String, message: String) -> Unit = { _, _ -> }

    fun warning(category: String, message: String) {
        sink(category, message)
    }
}
