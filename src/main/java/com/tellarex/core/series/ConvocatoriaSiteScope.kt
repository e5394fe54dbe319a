package com.tellarex.core.series

/**
 * Which occurrences a venue edit reaches.
 */
enum class ConvocatoriaSiteScope {
    /** The whole series. */
    SERIES,

    /** Only this date. */
    THIS_DATE,
}
