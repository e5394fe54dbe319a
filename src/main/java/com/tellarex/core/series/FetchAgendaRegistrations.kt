package com.tellarex.core.series

import com.tellarex.core.backend.RemoteOccurrenceRegistration

/** Inscripciones del agenda, envueltas en un [Result]. */
internal suspend fun ConvocatoriasStore.fetchAgendaRegistrations(): Result<List<RemoteOccurrenceRegistration>> =
    runCatchingSuspend { client.fetchMyRegistrations() }
