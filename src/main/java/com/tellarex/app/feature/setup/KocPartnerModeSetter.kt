package com.tellarex.app.feature.setup

import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.engine.KOCPartnerMode

/** Relaie le mode de partenaire choisi à la session. */
internal class KocPartnerModeSetter(private val session: OrganizerSession) : (KOCPartnerMode) -> Unit {
    /**
     * Each new mode goes to the session unchanged, with no check here.
     */
    override fun invoke(newValue: KOCPartnerMode) {
        session.setKOCPartnerMode(newValue)
    }
}
