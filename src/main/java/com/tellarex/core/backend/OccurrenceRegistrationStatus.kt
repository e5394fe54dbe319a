/*
 * The four states a registration can be in, read and written as lowercase strings; rawValue gives
 * the same text for code outside serialization.
 */
package com.tellarex.core.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where a registration stands. Each SerialName matches its rawValue.
 */
@Serializable
enum class OccurrenceRegistrationStatus(val rawValue: String) {
    @SerialName("confirmed")
    CONFIRMED("confirmed"),

    @SerialName("waitlisted")
    WAITLISTED("waitlisted"),

    @SerialName("requested")
    REQUESTED("requested"),

    @SerialName("cancelled")
    CANCELLED("cancelled"),
}
