/*
 * Serializable match phase enum whose constants encode as lowercase strings, each equal to its
 * rawValue.
 */
package com.tellarex.core.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RemoteMatchPhase(val rawValue: String) {
    @SerialName("regular")
    REGULAR("regular"),

    @SerialName("playoff")
    PLAYOFF("playoff"),
}
