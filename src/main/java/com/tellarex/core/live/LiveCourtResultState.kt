/*
 * Lists the result stages a live court can report, each serialized under a lowercase name that
 * rawValue repeats.
 */
package com.tellarex.core.live

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LiveCourtResultState(val rawValue: String) {
    @SerialName("pending")
    PENDING("pending"),

    @SerialName("provisional")
    PROVISIONAL("provisional"),

    @SerialName("saved")
    SAVED("saved"),

    @SerialName("official")
    OFFICIAL("official"),
}
