/*
 * Lists the organizer's match phases, each serialized under the same string as its rawValue, and
 * derives allowsScores, which is true only from time_up onward.
 */
package com.tellarex.core.live

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fase del partido según el organizador.
 */
@Serializable
enum class LivePhase(val rawValue: String) {
    @SerialName("round_ready")
    ROUND_READY("round_ready"),

    @SerialName("round_active")
    ROUND_ACTIVE("round_active"),

    @SerialName("round_paused")
    ROUND_PAUSED("round_paused"),

    @SerialName("time_up")
    TIME_UP("time_up"),

    @SerialName("result_saved")
    RESULT_SAVED("result_saved"),

    @SerialName("finished")
    FINISHED("finished"),

    @SerialName("published")
    PUBLISHED("published");

    /** Ya hay partido jugado: se puede mostrar el marcador. */
    val allowsScores: Boolean
        get() = when (this) {
            // For these phases LiveMyCourt.find returns a null score even when both court scores
            // are present.
            ROUND_READY, ROUND_ACTIVE, ROUND_PAUSED -> false
            TIME_UP, RESULT_SAVED, FINISHED, PUBLISHED -> true
        }
}
