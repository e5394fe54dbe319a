/*
 * Exposes three standings preferences as properties that are read from the document store once at
 * construction and written back on every assignment. Missing or unparseable stored values fall
 * back to defaults, or to null for the partner mode.
 */
package com.tellarex.core.store

import com.tellarex.core.model.kocChampionRuleFromRawValue
import com.tellarex.engine.KOCChampionRule
import com.tellarex.engine.KOCPartnerMode
import com.tellarex.engine.StandingsCriterion
import com.tellarex.engine.StandingsTiebreakOrder

/** Standings and KOC partner preferences persisted as simple local defaults. */
class StandingsPreferencesStore(
    private val documents: DocumentStore,
) {
    /**
     * The value is stored as comma-joined raw values, and entries that fail to parse are dropped.
     * If none parse, the order is built from an empty list rather than falling back to DEFAULT.
     */
    var defaultTiebreakOrder: StandingsTiebreakOrder =
        documents.read(TIEBREAK_KEY)?.let { raw ->
            StandingsTiebreakOrder(raw.split(",").mapNotNull { StandingsCriterion.fromRawValue(it) })
        } ?: StandingsTiebreakOrder.DEFAULT
        set(value) {
            // The backing field changes before the write, so readers of this instance see the new
            // value at once.
            field = value
            documents.write(TIEBREAK_KEY, value.criteria.joinToString(",") { it.rawValue })
        }

    var defaultKOCChampionRule: KOCChampionRule =
        documents.read(CHAMPION_RULE_KEY)?.let { kocChampionRuleFromRawValue(it) } ?: KOCChampionRule.DEFAULT
        set(value) {
            field = value
            documents.write(CHAMPION_RULE_KEY, value.rawValue)
        }

    var lastKOCPartnerMode: KOCPartnerMode? =
        documents.read(PARTNER_MODE_KEY)?.let { KOCPartnerMode.fromRawValue(it) }
        set(value) {
            field = value
            // Null removes the key, so the next construction reads null again.
            if (value == null) {
                documents.delete(PARTNER_MODE_KEY)
            } else {
                documents.write(PARTNER_MODE_KEY, value.rawValue)
            }
        }

    companion object {
        const val TIEBREAK_KEY = "standingsDefaultTiebreakCriteria"
        const val CHAMPION_RULE_KEY = "standingsDefaultKOCChampionRule"
        const val PARTNER_MODE_KEY = "kocLastPartnerMode"
    }
}
