/*
 * Converts a ConvocatoriaCardModel into a ConvocatoriaCardContent, resolving every card string
 * once so the composables only read values. The status sentence is chosen by precedence, and the
 * TalkBack phrase is built from the title, alias, date and time, venue, places and status. A
 * separate extension maps each card status to its icon. now matters only for the opens-later
 * status text.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.HowToReg
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.SportsScore
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.ui.graphics.vector.ImageVector
import com.tellarex.app.R
import com.tellarex.core.series.ConvocatoriaCardModel
import java.time.Instant

/**
 * Resolves the strings the Card composables need from a [ConvocatoriaCardModel], against
 * [ConvocatoriaTexts] and the current time (the opening status is relative to `now`).
 */
internal fun ConvocatoriaTexts.card(
    model: ConvocatoriaCardModel,
    now: Instant = Instant.now(),
): ConvocatoriaCardContent {
    // A null start means the date is not known yet. The spoken phrase then says the date is to be
    // confirmed, and timeText stays null.
    val start = model.startsAt?.toInstant()
    val capacity = model.capacity
    val registrationOpensAt = model.registrationOpensAt
    val signedUpBy = model.signedUpBy
    // An invitation takes precedence over the rest of the status sentence.
    val statusText = model.invitedBy.takeIf { it.isNotEmpty() }?.let { invitedBy(it) } ?: when {
        registrationOpensAt != null && model.status == ConvocatoriaCardModel.Status.OPENS_LATER ->
            opensStatus(registrationOpensAt.toInstant(), now)
        // Signed-up convocatorias lead with who took the slot.
        signedUpBy != null ->
            string(R.string.convocatoria_status_signed_up_by, signedUpBy)
        else -> status(model.status)
    }
    // Empty pieces are dropped, a period is added to any piece not ending in one, and the pieces
    // are joined with spaces. For example, title T, date and time part "D, H, V, P" and status S
    // give "T. D, H, V, P. S."
    val spoken = buildList {
        add(model.title)
        model.alias?.let { add(it) }
        add(
            buildList {
                if (start != null) {
                    add(spokenDate(start))
                    add(spokenTime(start))
                } else {
                    add(string(R.string.convocatoria_date_tbc))
                }
                model.venue?.let { add(it.name) }
                // A known free count is spoken as free places; otherwise the total capacity is
                // spoken.
                capacity?.let { add(it.free?.let { free -> freePlaces(free) } ?: places(it.capacity)) }
            }.joinToString(", "),
        )
        add(statusText)
    }.filter { it.isNotEmpty() }
        .joinToString(" ") { if (it.endsWith(".")) it else "$it." }
        .let {
            // The organizer phrase is appended after the period handling, so it gets no added
            // period. It is skipped when the card status is already ORGANIZER.
            if (model.showsOrganizer && model.status != ConvocatoriaCardModel.Status.ORGANIZER) {
                it + " " + spokenOrganizer(model.organizer?.isMe, model.organizer?.firstName)
            } else {
                it
            }
        }
    // The visible places line computes free places from taken, unlike the spoken phrase, which
    // uses the free field. For example, capacity 8 with 5 taken gives freeOfTotal(3, 8); with
    // taken null it falls back to places(8).
    return ConvocatoriaCardContent(
        model = model,
        weekdayText = model.dateBlock?.let { weekdayShort(it.weekday) },
        monthText = model.dateBlock?.let { monthShort(it.month) },
        todayText = string(R.string.convocatoria_today_short),
        timeText = start?.let { time(it) },
        repeatsText = repeatsShort(model.recurrence),
        placesText = capacity?.let { c ->
            c.taken?.let { taken -> freeOfTotal((c.capacity - taken), c.capacity) }
                ?: places(c.capacity)
        },
        statusText = statusText,
        organizesText = string(R.string.convocatoria_organizes_tag),
        spoken = spoken,
    )
}

/** The icon shown for each card status. */
internal val ConvocatoriaCardModel.Status.icon: ImageVector
    get() = when (this) {
        // Exhaustive: each of the nine statuses maps to exactly one icon.
        ConvocatoriaCardModel.Status.ORGANIZER -> Icons.Rounded.HowToReg
        ConvocatoriaCardModel.Status.CONFIRMED -> Icons.Rounded.Verified
        ConvocatoriaCardModel.Status.REQUESTED -> Icons.AutoMirrored.Rounded.Send
        ConvocatoriaCardModel.Status.WAITLISTED -> Icons.Rounded.HourglassTop
        ConvocatoriaCardModel.Status.FULL -> Icons.Rounded.Groups
        ConvocatoriaCardModel.Status.OPEN -> Icons.Rounded.RadioButtonUnchecked
        ConvocatoriaCardModel.Status.OPENS_LATER -> Icons.Rounded.Lock
        ConvocatoriaCardModel.Status.CANCELLED -> Icons.Rounded.Cancel
        ConvocatoriaCardModel.Status.PLAYED -> Icons.Rounded.SportsScore
    }
