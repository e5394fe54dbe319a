/*
 * Builds the accolade entries shown for a viewer. It indexes rivals and partners from the
 * tournament records, drops hidden people, and asks OnePadelMyGameCharts which person keys hold
 * which accolade. It then maps each accolade back to its rival or partner entry. The two local
 * helpers append to one shared list, so the result holds zero to four entries.
 */
package com.tellarex.app.feature.circle

import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.OnePadelCircleRecord
import com.tellarex.core.results.OnePadelMyGameCharts
import com.tellarex.core.results.OnePadelPartner
import com.tellarex.core.results.OnePadelPartnerIndexBuilder
import com.tellarex.core.results.OnePadelRival
import com.tellarex.core.results.OnePadelRivalIndexBuilder
import com.tellarex.engine.PersonID

/**
 * The accolades shown above the list — Nemesis, Favourite Rival, Best Partner,
 * Worst Partner — derived by [OnePadelMyGameCharts] over the hydrated
 * [OnePadelRival]/[OnePadelPartner] set, leaving out hidden people.
 */
object CircleHighlights {

    fun build(
        viewer: PersonID,
        records: List<TournamentRecord>,
        isHidden: (PersonID) -> Boolean,
    ): List<CircleHighlight> {
        // Hidden people are removed before the charts run, so they can never hold an accolade.
        val rivals = OnePadelRivalIndexBuilder.build(viewer, records).filter { !isHidden(it.personID) }
        val partners = OnePadelPartnerIndexBuilder.build(viewer, records).filter { !isHidden(it.personID) }
        val highlights = OnePadelMyGameCharts.highlightRecords(rivals, partners)
        val accolades = OnePadelMyGameCharts.accolades(highlights.partners, highlights.rivals)
        val out = mutableListOf<CircleHighlight>()

        fun rival(accolade: OnePadelMyGameCharts.Accolade, kind: CircleHighlight.Kind) {
            // Accolades are keyed by raw person ID. The first entry carrying this accolade wins,
            // and if none carries it, nothing is added.
            val key = accolades.rivals.entries.firstOrNull { it.value == accolade }?.key ?: return
            // The key is looked up in the full filtered rivals list. A key with no match there is
            // skipped quietly.
            val found = rivals.firstOrNull { it.personID.rawValue == key } ?: return
            out += found.toHighlight(kind)
        }

        fun partner(accolade: OnePadelMyGameCharts.Accolade, kind: CircleHighlight.Kind) {
            val key = accolades.partners.entries.firstOrNull { it.value == accolade }?.key ?: return
            val found = partners.firstOrNull { it.personID.rawValue == key } ?: return
            out += CircleHighlight(
                kind,
                found.personID,
                found.displayName,
                OnePadelCircleRecord(found),
                found.matches,
                found.lastPlayedEpochMillis,
            )
        }

        // The call order fixes the output order: Nemesis, Favourite Rival, Best Partner, then
        // Worst Partner.
        rival(OnePadelMyGameCharts.Accolade.NEMESIS, CircleHighlight.Kind.NEMESIS)
        rival(OnePadelMyGameCharts.Accolade.FAVOURITE_RIVAL, CircleHighlight.Kind.FAVOURITE_RIVAL)
        partner(OnePadelMyGameCharts.Accolade.BEST_PARTNER, CircleHighlight.Kind.BEST_PARTNER)
        partner(OnePadelMyGameCharts.Accolade.WORST_PARTNER, CircleHighlight.Kind.WORST_PARTNER)
        return out
    }

    /**
     * A rival's meetings and last-met time fill the same slots that partners fill with matches and
     * last-played time.
     */
    private fun OnePadelRival.toHighlight(kind: CircleHighlight.Kind): CircleHighlight =
        CircleHighlight(kind, personID, displayName, OnePadelCircleRecord(this), meetings, lastMetEpochMillis)
}
