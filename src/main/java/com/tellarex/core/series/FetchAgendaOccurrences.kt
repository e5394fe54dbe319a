package com.tellarex.core.series

import com.tellarex.core.backend.RemoteOrganizerOccurrence

/** Ocurrencias del agenda, envueltas en un [Result]. */
internal suspend fun ConvocatoriasStore.fetchAgendaOccurrences(): Result<List<RemoteOrganizerOccurrence>> =
    runCatchingSuspend { client.fetchMyOccurrences() }
