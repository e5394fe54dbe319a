/*
 * Writes an agenda snapshot to the given cache, letting any failure from save propagate.
 */
package com.tellarex.core.series

internal suspend fun saveAgendaSnapshot(
    cache: OnePadelAgendaCache,
    snapshot: OnePadelAgendaCache.Snapshot,
) {
    cache.save(snapshot)
}
