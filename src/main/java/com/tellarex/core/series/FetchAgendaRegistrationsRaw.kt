package com.tellarex.core.series

import com.tellarex.core.backend.RemoteOccurrenceRegistration

/** Throwing fetch maestro: inscripciones del agenda. */
internal suspend fun ConvocatoriasStore.fetchAgendaRegistrationsRaw(): List<RemoteOccurrenceRegistration> =
    client.fetchMyRegistrations()
