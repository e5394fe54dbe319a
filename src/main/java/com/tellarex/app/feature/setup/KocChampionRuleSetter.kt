package com.tellarex.app.feature.setup

import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.engine.KOCChampionRule

/** Relaie la règle de champion choisie à la session, comme [KocPartnerModeSetter]. */
internal class KocChampionRuleSetter(private val session: OrganizerSession) : (KOCChampionRule) -> Unit {
    /**
     * Each new rule goes to the session unchanged, with no check here.
     */
    override fun invoke(newValue: KOCChampionRule) {
        session.setKOCChampionRule(newValue)
    }
}
