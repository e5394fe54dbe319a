package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelNameConflictMark
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.series.ConvocatoriaCardModel
import com.tellarex.core.series.ConvocatoriaFace

/** Date block: weekday (or [todayLabel] on the day itself), day number and month, stacked. */
@Composable
fun ConvocatoriaDateTile(
    day: Int,
    weekday: String,
    month: String,
    isToday: Boolean,
    todayLabel: String,
    size: DateTileSize = DateTileSize.Compact,
    modifier: Modifier = Modifier,
) {
    val colors = OnePadelTheme.colors
    val featured = size == DateTileSize.Featured
    // Today's tile takes the appointment band colours; any other day sits on the raised surface.
    val ink = if (isToday) colors.appointment.bandText else colors.content.secondary
    Column(
        modifier = modifier
            .width(if (featured) 64.dp else 56.dp)
            .background(if (isToday) colors.appointment.band else colors.surfaces.raised, OnePadelLayout.controlShape)
            .padding(vertical = if (featured) 10.dp else 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(if (isToday) todayLabel else weekday, style = MaterialTheme.typography.labelSmall, color = ink, maxLines = 1)
        Text(
            "$day",
            style = (if (featured) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleLarge)
                .copy(fontWeight = FontWeight.Bold),
            color = if (isToday) colors.appointment.bandText else colors.content.primary,
        )
        Text(month, style = MaterialTheme.typography.labelSmall, color = ink, maxLines = 1)
    }
}

/**
 * The organizer pill: [configuringCaption] when the viewer organizes (or no organizer is known),
 * otherwise the organizer's face and first name.
 */
@Composable
fun ConvocatoriaOrganizerTag(
    organizer: ConvocatoriaFace?,
    configuringCaption: String,
    modifier: Modifier = Modifier,
) {
    val colors = OnePadelTheme.colors
    Row(
        modifier = modifier
            .background(colors.surfaces.grouped, CircleShape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val other = organizer?.takeIf { !it.isMe }
        other?.let { ConvocatoriaPlaceCircle(PlaceCircleKind.Person(it), size = 20.dp) }
        Text(
            other?.firstName ?: configuringCaption,
            style = MaterialTheme.typography.labelMedium,
            color = colors.content.secondary,
            maxLines = 1,
        )
    }
}

/**
 * The body of a convocatoria card: date tile, title and alias, time, cadence and venue, places,
 * then the viewer's status or the organizer pill.
 */
@Composable
internal fun ConvocatoriaCardSummary(
    content: ConvocatoriaCardContent,
    style: ConvocatoriaCardStyle = ConvocatoriaCardStyle.Compact,
) {
    val colors = OnePadelTheme.colors
    val model = content.model
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        model.dateBlock?.let { block ->
            ConvocatoriaDateTile(
                day = block.day,
                weekday = content.weekdayText.orEmpty(),
                month = content.monthText.orEmpty(),
                isToday = block.isToday,
                todayLabel = content.todayText,
                size = if (style == ConvocatoriaCardStyle.Featured) DateTileSize.Featured else DateTileSize.Compact,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                model.title,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                color = colors.headers.title,
            )
            model.alias?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.content.secondary) }
            // Time, cadence and venue share one line; missing parts leave no separator behind.
            listOfNotNull(content.timeText, content.repeatsText, model.venue?.name)
                .joinToString(" · ")
                .takeIf { it.isNotEmpty() }
                ?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = colors.content.secondary) }
            content.placesText?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.details.metadata) }
            if (model.showsViewerStatus) {
                IconLine(
                    model.status.icon,
                    content.statusText,
                    MaterialTheme.typography.labelMedium,
                    when (model.status.tone) {
                        ConvocatoriaCardModel.Tone.HIGHLIGHT -> colors.headers.brand
                        ConvocatoriaCardModel.Tone.PENDING -> colors.states.pending
                        ConvocatoriaCardModel.Tone.MUTED -> colors.details.metadata
                    },
                    maxLines = 2,
                    iconSize = 14.dp,
                )
            }
            if (model.showsOrganizer) ConvocatoriaOrganizerTag(model.organizer, content.organizesText)
        }
    }
}

/** One tappable list row of a convocatoria, read as its spoken phrase. */
@Composable
internal fun ConvocatoriaCardRow(
    content: ConvocatoriaCardContent,
    onClick: () -> Unit,
    testTag: String,
    conflictLabel: String? = null,
) {
    val spoken = listOfNotNull(content.spoken, conflictLabel).joinToString(" ")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 12.dp)
            .testTag(testTag)
            .clearAndSetSemantics {
                contentDescription = spoken
                role = Role.Button
                onClick { onClick(); true }
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ConvocatoriaCardSummary(content)
        conflictLabel?.let {
            OnePadelNameConflictMark(Modifier.padding(start = 70.dp), it, MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * The featured card of the next appointment: the summary at featured size, the start button
 * when [startAction] is set (with [startConflictMark] beside it), then [footer].
 */
@Composable
internal fun ConvocatoriaFeaturedCard(
    model: ConvocatoriaCardContent,
    onClick: () -> Unit,
    heroTag: String,
    startConflictMark: String?,
    startAction: FeaturedStart?,
    footer: @Composable () -> Unit,
) {
    OnePadelCard(
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(heroTag),
        raised = true,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(
                Modifier.clearAndSetSemantics {
                    contentDescription = model.spoken
                    role = Role.Button
                    onClick { onClick(); true }
                },
            ) {
                ConvocatoriaCardSummary(model, ConvocatoriaCardStyle.Featured)
            }
            startAction?.let { start ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    OnePadelPrimaryButton(start.title, onClick = start.onClick, modifier = Modifier.testTag(start.testTag))
                    startConflictMark?.let { OnePadelNameConflictMark(text = it, style = MaterialTheme.typography.labelMedium) }
                }
            }
            footer()
        }
    }
}
