package com.tellarex.app

import com.tellarex.core.series.OnePadelAgendaCache
import kotlinx.coroutines.flow.FlowCollector

/** Clears the agenda cache on each account change. */
internal class CacheClearCollector(private val cache: OnePadelAgendaCache) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // The user id is ignored; every emission clears all entries, even repeated ids.
        cache.removeAll()
    }
}
