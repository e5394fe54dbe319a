/*
 * Lists the three states an occurrence can take, each with a lowercase string used both as
 * rawValue and as its serialized name.
 */
package com.tellarex.core.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TournamentOccurrenceStatus(val rawValue: String) {
    @SerialName("scheduled")
    SCHEDULED("scheduled"),

    @SerialName("cancelled")
    CANCELLED("cancelled"),

    @SerialName("completed")
    COMPLETED("completed"),
}
