package com.tellarex.core.series

/**
 * The convocatoria's people cap.
 */
object ConvocatoriaLimits {
    /**
     * Both ends are inclusive, so 2 and 64 people are both in range.
     */
    val CAPACITY: IntRange = 2..64
}
