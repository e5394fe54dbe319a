/*
 * Keeps one in-progress tournament session as a single encoded document under a fixed key, and
 * each save replaces the last one.
 */
package com.tellarex.core.store

import com.tellarex.core.json.SwiftJson
import com.tellarex.core.model.ActiveTournamentSession

/** Local resume-state persistence for in-progress tournaments. */
class ActiveTournamentSessionStore(
    private val documents: DocumentStore,
) {
    fun save(session: ActiveTournamentSession) {
        // If encoding fails nothing is written, so the previous session stays.
        val encoded = runCatching { SwiftJson.encodeSession(session) }.getOrNull() ?: return
        documents.write(KEY, encoded)
    }

    fun load(): ActiveTournamentSession? {
        val raw = documents.read(KEY) ?: return null
        // Undecodable data yields null, as if nothing had been saved.
        return runCatching { SwiftJson.decodeSession(raw) }.getOrNull()
    }

    fun clear() {
        documents.delete(KEY)
    }

    companion object {
        const val KEY = "activeTournamentSession.v1"
    }
}
