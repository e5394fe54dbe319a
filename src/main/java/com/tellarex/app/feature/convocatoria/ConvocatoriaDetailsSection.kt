/*
 * Renders the details section of a tournament detail screen as Compose UI.
 * ConvocatoriaDetailsSection either returns without drawing or draws a header and card, then
 * delegates to VenueBlock and OrganizerNote for whichever parts of the site are present. The
 * directions button in VenueBlock hands off to openDirections, which launches an external app
 * through a geo intent and falls back to a web maps URL. All visible strings come from the shared
 * ConvocatoriaTexts, and test tags mark the interactive and content nodes for UI tests.
 */
package com.tellarex.app.feature.convocatoria

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Directions
import androidx.compose.material.icons.rounded.FormatQuote
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.ConvocatoriaVenue
import com.tellarex.core.series.ConvocatoriaDirections

/**
 * The detail-view “Details” info block: where the tournament happens plus any organizer notes.
 * When the site is empty, an empty-state hint invites the organizer to add one; the whole
 * section is hidden when the site is empty and adding is not allowed.
 */

@Composable
internal fun ConvocatoriaDetailsSection(
    site: ConvocatoriaSite,
    canAdd: Boolean,
    texts: ConvocatoriaTexts,
    onAdd: () -> Unit,
) {
    // The early return is the only path that draws nothing; for example, an empty site with canAdd
    // true still shows the header, the card and the add hint.
    if (site.isEmpty && !canAdd) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OnePadelSectionHeader(texts.string(R.string.convocatoria_details_title))
        OnePadelCard(padding = 18.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Venue and notes are each rendered independently when non-null, in that fixed
                // order, so a site may show either one, both or neither.
                site.venue?.let { VenueBlock(it, texts) }
                site.notes?.let { OrganizerNote(it, texts) }
                // The hint and add button depend only on isEmpty, not on canAdd, because the early
                // return above already excluded the empty-and-not-allowed case.
                if (site.isEmpty) {
                    Text(
                        text = texts.string(R.string.convocatoria_site_empty_hint),
                        style = MaterialTheme.typography.bodyMedium,
                        color = OnePadelTheme.colors.content.secondary,
                    )
                    // The add action is passed straight through; this section keeps no state of
                    // its own about adding a site.
                    OnePadelLinkButton(
                        text = texts.string(R.string.convocatoria_site_add),
                        onClick = onAdd,
                        icon = Icons.Rounded.Place,
                        modifier = Modifier.testTag("convocatoria.addSite"),
                    )
                }
            }
        }
    }
}

/**
 * Shows the venue name and optional address beside a place icon, followed by a button that opens
 * directions to that venue.
 */
@Composable
private fun VenueBlock(
    venue: ConvocatoriaVenue,
    texts: ConvocatoriaTexts,
) {
    val colors = OnePadelTheme.colors
    // The context is read here during composition because the onClick lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Merging descendants makes accessibility services read the name and address as one node,
        // and the decorative icon adds nothing since its description is null.
        Row(
            modifier =
                Modifier
                    .semantics(mergeDescendants = true) {}
                    .testTag("convocatoria.venue"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                imageVector = Icons.Rounded.Place,
                contentDescription = null,
                modifier = Modifier.width(28.dp).size(24.dp),
                tint = colors.details.icon,
            )
            // Wrapping the texts in a SelectionContainer lets users copy the venue name or
            // address.
            SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        text = venue.name,
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.content.primary,
                    )
                    // With no address, only the name line is shown and the column collapses to a
                    // single row.
                    venue.address?.let { address ->
                        Text(
                            text = address,
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.content.secondary,
                        )
                    }
                }
            }
        }
        OnePadelSecondaryButton(
            text = texts.string(R.string.convocatoria_directions),
            onClick = { openDirections(context, venue) },
            leadingIcon = Icons.Rounded.Directions,
            modifier = Modifier.testTag("convocatoria.directions"),
        )
    }
}

/**
 * Tries the geo URI from ConvocatoriaDirections first, so any installed map app can handle it, and
 * resorts to the web URL only when no activity matches.
 */
private fun openDirections(
    context: Context,
    venue: ConvocatoriaVenue,
) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ConvocatoriaDirections.geoUri(venue)))
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // No map app: fall back to a web maps URL.
        runCatching {
            // Because this launch sits inside runCatching, a failure of the fallback is swallowed,
            // and the tap then does nothing instead of crashing.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(ConvocatoriaDirections.googleMapsUrl(venue))),
            )
        }
    }
}

/**
 * Draws the organizer's free-text notes in a raised, rounded panel with a thin accent bar, a
 * labelled header and selectable italic text.
 */
@Composable
private fun OrganizerNote(
    notes: String,
    texts: ConvocatoriaTexts,
) {
    val colors = OnePadelTheme.colors
    // The outer Box stacks the accent bar and the text column, so the bar is drawn underneath at
    // the start edge rather than taking its own layout slot.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colors.surfaces.raised, OnePadelLayout.controlShape)
                .semantics(mergeDescendants = true) {},
    ) {
        // The bar has a fixed size, 3dp wide and 40dp tall with 12dp vertical padding, centered at
        // the start; it does not stretch with longer notes, and its 0.45 alpha makes it lighter
        // than the icon tint.
        Box(
            modifier =
                Modifier
                    .padding(vertical = 12.dp)
                    .width(3.dp)
                    .height(40.dp)
                    .background(
                        colors.details.icon.copy(alpha = 0.45f),
                        RoundedCornerShape(1.5.dp),
                    )
                    .align(Alignment.CenterStart),
        )
        // The 14dp padding on every side keeps the header and note text clear of the 3dp accent
        // bar that sits behind them.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Rounded.FormatQuote,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.details.icon,
                )
                Text(
                    text = texts.string(R.string.convocatoria_notes_title),
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.details.metadata,
                )
            }
            // Only the note body is selectable; the header label stays outside the
            // SelectionContainer.
            SelectionContainer {
                Text(
                    text = notes,
                    modifier = Modifier.fillMaxWidth().testTag("convocatoria.notes"),
                    style = MaterialTheme.typography.bodyLarge.copy(fontStyle = FontStyle.Italic),
                    color = colors.content.primary,
                )
            }
        }
    }
}
