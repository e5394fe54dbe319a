package com.tellarex.app.feature.play

/**
 * Lo que el marcador de ronda necesita: la ronda actual, el total, su etiqueta visual y su
 * versión hablada.
 */
data class RoundScoreboardModel(
    val current: Int,
    val total: Int,
    val label: String,
    /** Leyenda para lectores de pantalla. */
    val spoken: String,
)
