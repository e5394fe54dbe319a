package com.tellarex.core.series

import com.tellarex.core.backend.RemoteTournamentSeries

/** Series del agenda, envueltas en un [Result]. */
internal suspend fun ConvocatoriasStore.fetchAgendaSeries(): Result<List<RemoteTournamentSeries>> =
    runCatchingSuspend { client.fetchMySeries() }
