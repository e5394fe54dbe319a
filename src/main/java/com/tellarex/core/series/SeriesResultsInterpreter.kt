package com.tellarex.core.series

import com.tellarex.core.backend.OccurrenceTournamentResult
import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.PersonID

/**
 * Turns a backend occurrence result into a [TournamentRecord] and finds a person's placement rank
 * in such a record.
 */
public interface SeriesResultsInterpreter {
    public fun record(result: OccurrenceTournamentResult): TournamentRecord

    /**
     * The result is nullable, so callers must handle a person with no rank in the record.
     */
    public fun placementRank(personId: PersonID, record: TournamentRecord): Int?
}
