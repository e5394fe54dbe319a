/*
 * Holds one serializable heart-rate reading and shrinks sample lists by repeated pairwise
 * averaging until they fit a limit.
 */
package com.tellarex.watchlink

import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

@Serializable
data class WatchHeartRateSample(
    /** Unix milliseconds. */
    val epochMillis: Long,
    val bpm: Int,
) {
    companion object {
        /**
         * Average adjacent pairs: halves the count while keeping each pair's
         * first timestamp.
         */
        fun halve(samples: List<WatchHeartRateSample>): List<WatchHeartRateSample> =
            samples.chunked(2).map { pair ->
                WatchHeartRateSample(
                    epochMillis = pair.first().epochMillis,
                    bpm = pair.map { it.bpm }.average().roundToInt(),
                )
            }

        fun fit(samples: List<WatchHeartRateSample>, limit: Int = WatchWorkoutSummary.HEART_RATE_LIMIT): List<WatchHeartRateSample> {
            var current = samples
            // The size check stops a limit below one from looping forever, since halving one
            // sample returns one; e.g. five samples with limit two become three, then two.
            while (current.size > limit && current.size > 1) current = halve(current)
            return current
        }
    }
}
