package com.tellarex.core.live

import com.tellarex.engine.KOCCourt
import com.tellarex.engine.Round
import com.tellarex.engine.Standing
import java.time.Instant

/**
 * Estado del torneo del organizador que se usa para componer la snapshot en vivo.
 */
interface LiveOrganizerSource {
    val tournamentName: String
    val formatRawValue: String
    val totalRounds: Int
    val currentRoundIndex: Int
    val timeRemaining: Int
    val roundExpectedEnd: Instant?
    val phase: OrganizerPhase

    val isKOCSession: Boolean

    /** La ronda en la posición [at]. */
    fun round(at: Int): Round?

    val standings: List<Standing>
    val rounds: List<Round>
    val activeTournamentId: String
    val kocCourts: List<KOCCourt>
}
