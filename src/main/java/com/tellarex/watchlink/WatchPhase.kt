/*
 * Serializable phase values that encode as their camelCase SerialName strings, not the constant
 * names.
 */
package com.tellarex.watchlink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WatchPhase {
    /**
     * Changing any SerialName changes the encoded value that existing data relies on.
     */
    @SerialName("idle")
    IDLE,

    @SerialName("summary")
    SUMMARY,

    @SerialName("roundReady")
    ROUND_READY,

    @SerialName("roundActive")
    ROUND_ACTIVE,

    @SerialName("roundPaused")
    ROUND_PAUSED,

    @SerialName("resultInput")
    RESULT_INPUT,

    @SerialName("finished")
    FINISHED
}
