package com.tellarex.watchlink

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A missing workoutID gets a fresh random uppercase UUID on each construction or decode, so
 * decoding the same payload twice yields different IDs.
 */
@Serializable
data class WatchWorkoutSummary(
    /** Version del contrato. */
    val protocolVersion: Int = 1,
    // Identificadores del partido y del workout.
    val workoutID: String = UUID.randomUUID().toString().uppercase(),
    val tournamentID: String,
    // Tiempos en epoch millis.
    val startEpochMillis: Long,
    val endEpochMillis: Long,
    // Offset de zona del dispositivo en segundos. null si no se conoce.
    val zoneOffsetSeconds: Int? = null,
    val totalCaloriesKcal: Double? = null,
    val heartRate: List<WatchHeartRateSample> = emptyList(),
    val pauses: List<WatchTimeRange> = emptyList(),
    // Dispositivo de origen de los datos. null si no se conoce.
    val deviceManufacturer: String? = null,
    val deviceModel: String? = null
) {
    /**
     * 1500 samples at 5,000 ms spacing span 7,500 seconds, or 125 minutes.
     */
    companion object {
        // Limite de muestras de frecuencia cardiaca.
        const val HEART_RATE_LIMIT = 1500

        // Espaciado entre muestras de frecuencia cardiaca, en milisegundos.
        const val HEART_RATE_SPACING_MILLIS = 5_000L
    }
}
