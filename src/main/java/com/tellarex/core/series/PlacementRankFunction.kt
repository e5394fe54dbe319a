/*
 * Wraps the interpreter's placementRank as a plain function value from person and tournament
 * record to an optional rank.
 */
package com.tellarex.core.series

import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.PersonID

class PlacementRankFunction(
    private val interpreter: SeriesResultsInterpreter,
) : (PersonID, TournamentRecord) -> Int? {
    override fun invoke(person: PersonID, r: TournamentRecord): Int? = interpreter.placementRank(person, r)
}
