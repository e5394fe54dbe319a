package com.tellarex.app.platform.convocatoria

import com.tellarex.core.backend.OccurrenceTournamentResult
import com.tellarex.core.backend.RemoteTournamentResultAdapter
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.PlayerDossierBuilder
import com.tellarex.core.series.SeriesResultsInterpreter
import com.tellarex.engine.PersonID

/** Reads series results the way the app's history does: the remote adapter and the dossier ranks. */
object AppSeriesResultsInterpreter : SeriesResultsInterpreter {
    override fun record(result: OccurrenceTournamentResult): TournamentRecord =
        RemoteTournamentResultAdapter.record(result)

    override fun placementRank(personId: PersonID, record: TournamentRecord): Int? =
        PlayerDossierBuilder.placementRank(personId, record)
}
