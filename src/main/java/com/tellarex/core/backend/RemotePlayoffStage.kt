/*
 * Serializable playoff rounds, encoded by their SerialName strings.
 */
package com.tellarex.core.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RemotePlayoffStage(val rawValue: String) {
    /**
     * Keep SerialName equal to rawValue so both forms match.
     */
    @SerialName("quarterfinal")
    QUARTERFINAL("quarterfinal"),

    @SerialName("semifinal")
    SEMIFINAL("semifinal"),

    @SerialName("final")
    FINAL("final"),
}
