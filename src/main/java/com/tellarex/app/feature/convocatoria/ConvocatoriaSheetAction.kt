/*
 * Describes a sheet action: title, destructive and red flags (both default false), and click
 * handler.
 */
package com.tellarex.app.feature.convocatoria

data class ConvocatoriaSheetAction(
    val title: String,
    val destructive: Boolean = false,
    val red: Boolean = false,
    val onClick: () -> Unit
)
