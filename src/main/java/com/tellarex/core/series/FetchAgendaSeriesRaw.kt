package com.tellarex.core.series

import com.tellarex.core.backend.RemoteTournamentSeries

/** Throwing fetch maestro: series del agenda. */
internal suspend fun ConvocatoriasStore.fetchAgendaSeriesRaw(): List<RemoteTournamentSeries> =
    client.fetchMySeries()
