package com.tellarex.core.series

import com.tellarex.core.backend.RemoteOrganizerOccurrence

/** Throwing fetch maestro: ocurrencias del agenda. */
internal suspend fun ConvocatoriasStore.fetchAgendaOccurrencesRaw(): List<RemoteOrganizerOccurrence> =
    client.fetchMyOccurrences()
