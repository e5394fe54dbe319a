/*
 * Two sizes a date tile can take: Compact or Featured.
 */
package com.tellarex.app.feature.convocatoria

enum class DateTileSize { Compact, Featured }
