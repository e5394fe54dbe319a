package com.tellarex.app.platform.health

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSegment
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import com.tellarex.watchlink.WatchTimeRange
import com.tellarex.watchlink.WatchWorkoutSummary
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Pure mapping from a [WatchWorkoutSummary] to the Health Connect records
 * the app would write, gated by which permissions are currently granted.
 *
 * `zone` is the local zone used as the offset FALLBACK only.
 */
object WatchWorkoutRecords {
    /** Health Connect exercise type written for the session. */
    const val EXERCISE_TYPE = 76

    val WRITE_EXERCISE: String = HealthPermission.getWritePermission(ExerciseSessionRecord::class)
    val WRITE_CALORIES: String = HealthPermission.getWritePermission(TotalCaloriesBurnedRecord::class)
    val WRITE_HEART_RATE: String = HealthPermission.getWritePermission(HeartRateRecord::class)

    val PERMISSIONS: Set<String> = setOf(WRITE_EXERCISE, WRITE_CALORIES, WRITE_HEART_RATE)

    /** Heart-rate samples per record. */
    const val HEART_RATE_CHUNK = 1000

    /** Upper bound applied to the calorie total. */
    private const val MAX_KCAL = 1_000_000.0

    /** ±18 h bounds a malformed offset value. */
    private const val MAX_OFFSET_SECONDS = 64_800

    /**
     * Minimum session duration, so the session end is always after its start.
     */
    private const val MIN_DURATION_MILLIS = 1_000L

    /**
     * Returns the records to write for [summary] given the [granted]
     * permission set. The session always ends at least one second after the
     * summary start.
     */
    fun records(summary: WatchWorkoutSummary, granted: Set<String>, zone: ZoneId): List<Record> {
        val start = Instant.ofEpochMilli(summary.startEpochMillis)
        // Forces the end to at least one second past the start, so a zero-length or reversed
        // summary still ends after it starts; e.g. start 10_000 and end 9_500 give end 11_000.
        val end = Instant.ofEpochMilli(
            maxOf(summary.endEpochMillis, summary.startEpochMillis + MIN_DURATION_MILLIS),
        )
        // Offset resolution order: (1) explicit offset carried by the
        // summary, else (2) the offset of the given zone. A value outside the
        // valid range is ignored so a malformed field falls back to (2).
        fun offset(instant: Instant): ZoneOffset {
            val seconds = summary.zoneOffsetSeconds
            // ZoneOffset.ofTotalSeconds throws outside ±18 h, so an out-of-range value is rejected
            // here and falls back to the zone instead.
            if (seconds != null && seconds in -MAX_OFFSET_SECONDS..MAX_OFFSET_SECONDS) {
                return ZoneOffset.ofTotalSeconds(seconds)
            }
            return zone.rules.getOffset(instant)
        }
        // With the zone fallback, a DST change inside the session gives start and end different
        // offsets.
        val startOffset = offset(start)
        val endOffset = offset(end)

        // Hardware identity from the summary when present; otherwise leave
        // both fields null.
        val manufacturer = summary.deviceManufacturer?.takeIf { it.isNotBlank() }
        val model = summary.deviceModel?.takeIf { it.isNotBlank() }
        val device = Device(type = Device.TYPE_WATCH, manufacturer = manufacturer, model = model)
        // Ids depend only on workoutID and segment name, so the same summary always yields the
        // same clientRecordId for each record.
        val metadata = { segment: String ->
            Metadata.activelyRecorded(
                device = device,
                clientRecordId = "onepadel-${summary.workoutID}-$segment",
                clientRecordVersion = 1L,
            )
        }

        val result = mutableListOf<Record>()

        if (granted.contains(WRITE_EXERCISE)) {
            result += ExerciseSessionRecord(
                startTime = start,
                startZoneOffset = startOffset,
                endTime = end,
                endZoneOffset = endOffset,
                exerciseType = EXERCISE_TYPE,
                title = null,
                notes = null,
                segments = pauseSegments(summary.pauses, start, end),
                metadata = metadata("session"),
            )
        }

        val kcal = summary.totalCaloriesKcal
        // Zero, negative, NaN or infinite totals skip the calorie record; larger totals are capped
        // at MAX_KCAL.
        if (
            granted.contains(WRITE_CALORIES) &&
            kcal != null && kcal > 0 && kcal.isFinite()
        ) {
            result += TotalCaloriesBurnedRecord(
                startTime = start,
                startZoneOffset = startOffset,
                endTime = end,
                endZoneOffset = endOffset,
                energy = Energy.kilocalories(minOf(kcal, MAX_KCAL)),
                metadata = metadata("calories"),
            )
        }

        if (granted.contains(WRITE_HEART_RATE)) {
            val samples = summary.heartRate
                .filter {
                    // Keeps samples between the summary start and the adjusted end; after sorting,
                    // distinctBy keeps the first sample per timestamp.
                    it.bpm in 1..300 &&
                        it.epochMillis >= summary.startEpochMillis &&
                        it.epochMillis <= end.toEpochMilli()
                }
                .sortedBy { it.epochMillis }
                .distinctBy { it.epochMillis }
            // No samples means no records, so chunk.first() never sees an empty chunk; 2,500
            // samples give heart-rate-0..2 sized 1000, 1000 and 500.
            samples.chunked(HEART_RATE_CHUNK).forEachIndexed { index, chunk ->
                result += HeartRateRecord(
                    startTime = Instant.ofEpochMilli(chunk.first().epochMillis),
                    startZoneOffset = offset(Instant.ofEpochMilli(chunk.first().epochMillis)),
                    endTime = Instant.ofEpochMilli(chunk.last().epochMillis).plusMillis(1_000L),
                    endZoneOffset = offset(Instant.ofEpochMilli(chunk.last().epochMillis)),
                    samples = chunk.map {
                        HeartRateRecord.Sample(
                            time = Instant.ofEpochMilli(it.epochMillis),
                            beatsPerMinute = it.bpm.toLong(),
                        )
                    },
                    metadata = metadata("heart-rate-$index"),
                )
            }
        }

        return result
    }

    /**
     * Clips [pauses] to [start]..[end], drops empty ranges, merges
     * overlapping ones and maps them to pause segments.
     */
    fun pauseSegments(
        pauses: List<WatchTimeRange>,
        start: Instant,
        end: Instant,
    ): List<ExerciseSegment> {
        fun clip(range: WatchTimeRange): LongRange {
            val startMillis = maxOf(range.startEpochMillis, start.toEpochMilli())
            val endMillis = minOf(range.endEpochMillis, end.toEpochMilli())
            return startMillis..endMillis
        }
        val merged = mutableListOf<LongRange>()
        pauses
            .map(::clip)
            .filter { it.last > it.first }
            .sortedBy { it.first }
            .forEach { range ->
                val previous = merged.lastOrNull()
                // Touching ranges merge too: 10..20 and 20..30 become 10..30, while maxOf keeps
                // 10..20 when 15..18 follows.
                if (previous != null && range.first <= previous.last) {
                    merged[merged.lastIndex] = previous.first..maxOf(previous.last, range.last)
                } else {
                    merged += range
                }
            }
        return merged.map { range ->
            ExerciseSegment(
                startTime = Instant.ofEpochMilli(range.first),
                endTime = Instant.ofEpochMilli(range.last),
                segmentType = ExerciseSegment.EXERCISE_SEGMENT_TYPE_PAUSE,
            )
        }
    }
}
