package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.ConvocatoriaCardModel

/**
 * The resolved, Android-string form of a [ConvocatoriaCardModel]: every piece of copy a Card
 * shows, already resolved against the model plus current time.
 */
internal data class ConvocatoriaCardContent(
    val model: ConvocatoriaCardModel,
    /** Short weekday of the date block, or null when the model has no date block. */
    val weekdayText: String?,
    /** Short month of the date block, or null when the model has no date block. */
    val monthText: String?,
    /** The short "today" label, hoisted out of composition. */
    val todayText: String,
    /** The start time, null when the start is not known yet. */
    val timeText: String?,
    /** The series recurrence summary. */
    val repeatsText: String?,
    /** The capacity/availability line, null when the model has no capacity. */
    val placesText: String?,
    /** The user-relative status sentence. */
    val statusText: String,
    /** The organizer tag label, resolved once. */
    val organizesText: String,
    /** The spoken phrase for TalkBack — see [card]. */
    val spoken: String,
)
