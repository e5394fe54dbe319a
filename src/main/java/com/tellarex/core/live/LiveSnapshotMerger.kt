package com.tellarex.core.live

/** Decide si un `LiveSnapshot` entrante sustituye al actual: solo acepta schema 1, la misma
 *  ocurrencia y una versión estrictamente mayor. */
object LiveSnapshotMerger {

    /** El nuevo snapshot, o `null` si se rechaza. */
    fun apply(incoming: LiveSnapshot, current: LiveSnapshot?): LiveSnapshot? {
        if (incoming.schema != LiveSnapshot.CURRENT_SCHEMA) return null
        // With no current snapshot, any schema 1 version is accepted.
        if (current != null) {
            if (incoming.occurrenceId != current.occurrenceId) return null
            // Equal versions are rejected too.
            if (incoming.version <= current.version) return null
        }
        return incoming
    }
}
