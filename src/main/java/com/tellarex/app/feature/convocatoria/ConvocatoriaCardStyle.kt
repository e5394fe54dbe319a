package com.tellarex.app.feature.convocatoria

/** Which layout a convocatoria Card uses. */
enum class ConvocatoriaCardStyle {
    /** The compact card layout. */
    Compact,

    /** The larger, featured card layout. */
    Featured,
}
