package com.tellarex.core.results

import com.tellarex.engine.PersonID

/**
 * History slices over result entries. Podium and Won are matched by the
 * viewer's person id, never by display text.
 */
enum class OnePadelHistoryFilter(
    val rawValue: String
) {
    ALL("all"),
    ORGANIZED("organized"),
    WON("won"),
    PODIUM("podium");

    fun keeps(entry: OnePadelResultEntry, viewer: PersonID?): Boolean = when (this) {
        ALL -> true
        ORGANIZED -> entry.provenance == OnePadelResultProvenance.LOCAL
        // With no viewer or no recorded finish, the entry is dropped. Places 1 through 3 count as
        // podium.
        WON, PODIUM -> viewer?.let { PlayerDossierBuilder.finish(it, entry.record) }
            ?.let { if (this == WON) it.place == 1 else it.place <= 3 } == true
    }

    /**
     * ALL returns the same list without filtering it.
     */
    fun apply(entries: List<OnePadelResultEntry>, viewer: PersonID?): List<OnePadelResultEntry> =
        if (this == ALL) entries else entries.filter { keeps(it, viewer) }
}
