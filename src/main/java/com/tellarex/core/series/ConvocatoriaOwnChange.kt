package com.tellarex.core.series

import java.time.Instant

/** An occurrence and the fields it has changed on its own. */
data class ConvocatoriaOwnChange(
    val occurrenceId: String,
    val startsAt: Instant?,
    val fields: List<ConvocatoriaOwnField>,
)
