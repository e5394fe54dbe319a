package com.tellarex.app.feature.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.tellarex.core.store.StandingsPreferencesStore
import com.tellarex.engine.KOCChampionRule
import com.tellarex.engine.StandingsTiebreakOrder

/**
 * Thin wrapper that exposes the two standings defaults as observable state, so Compose
 * re-renders when the user changes them. Updates are written through to [StandingsPreferencesStore].
 */
internal class StandingsDefaults(private val store: StandingsPreferencesStore) {
    /**
     * Values are read from the store once, at construction. Later store changes made elsewhere are
     * not picked up.
     */
    var tiebreakOrder by mutableStateOf(store.defaultTiebreakOrder)
        private set

    var champion by mutableStateOf(store.defaultKOCChampionRule)
        private set

    fun updateTiebreakOrder(order: StandingsTiebreakOrder) {
        // The store is written first, so if that write throws, the observable state stays
        // unchanged.
        store.defaultTiebreakOrder = order
        tiebreakOrder = order
    }

    fun updateChampion(rule: KOCChampionRule) {
        store.defaultKOCChampionRule = rule
        champion = rule
    }
}
