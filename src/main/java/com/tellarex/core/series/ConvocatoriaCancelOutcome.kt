package com.tellarex.core.series

/** How a cancel request resolved. */
enum class ConvocatoriaCancelOutcome {
    CANCELLED,

    REMOVED,

    FAILED,
}
