/*
 * Marks players who were entered by hand and explains them in a bottom sheet.
 * OnePadelManualEntryMarked wraps any content in a centered Box and stacks a dashed ring and a
 * pencil badge over it. The sheet reads a ManualEntryContext from a composition local and passes
 * it, with the player name, to ManualEntryInfo. ManualEntryInfo supplies the title, the "added by"
 * wording, the invite label and the share URL. The local defaults to null, so organizer-specific
 * wording and the URL depend on a caller providing it above the sheet.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.shareText
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.series.ManualEntryContext
import com.tellarex.core.series.ManualEntryInfo

/** Manual-entry context; null unless provided. */
val LocalOnePadelManualEntryContext: ProvidableCompositionLocal<ManualEntryContext?> =
    staticCompositionLocalOf { null }

/**
 * When [isOn], overlays a dashed ring and a small pencil badge on [content] so a manual-entry
 * player looks different from a connected one.
 */
@Composable
fun OnePadelManualEntryMarked(
    isOn: Boolean,
    size: Dp,
    content: @Composable () -> Unit,
) {
    // When off, content is emitted with no wrapping Box, so its layout is the same as an unmarked
    // player's.
    if (!isOn) {
        content()
        return
    }
    val colors = OnePadelTheme.colors
    // The badge is 40% of size with an 11dp floor: 40dp gives 16dp, while 20dp gives 8dp, which is
    // raised to 11dp.
    val pencil = maxOf(11.dp, size * 0.4f)
    Box(contentAlignment = Alignment.Center) {
        content()
        // The canvas takes the size parameter rather than the content's measured size, and the Box
        // centers it over the content.
        Canvas(modifier = Modifier.size(size)) {
            // Stroke, dash and gap scale with size but each has a floor. At 40dp they are 1.8dp,
            // 3.2dp and 2.4dp; at 20dp all three drop to their minimums of 1.5dp, 2dp and 2dp.
            val stroke = maxOf(1.5.dp, size * 0.045f).toPx()
            val dash = maxOf(2.dp, size * 0.08f).toPx()
            val gap = maxOf(2.dp, size * 0.06f).toPx()
            // Here this.size is the canvas draw size, not the Dp parameter. Subtracting the stroke
            // keeps the stroke, which is centered on the path, inside the canvas bounds.
            drawCircle(
                color = colors.details.icon,
                radius = (this.size.minDimension - stroke) / 2f,
                style = Stroke(
                    width = stroke,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, gap), 0f),
                ),
            )
        }
        // The badge is aligned bottom-end and then pushed outward by 18% and 12% of its own size,
        // so it overhangs the ring. A 16dp badge shifts about 2.9dp right and 1.9dp down.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(pencil * 0.18f, pencil * 0.12f)
                .size(pencil)
                .background(colors.surfaces.raised, CircleShape)
                .border(1.dp, colors.details.icon, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon fills 62% of the badge, which leaves a margin inside the 1dp border. It has
            // no content description because it is decorative.
            Icon(
                Icons.Rounded.Edit,
                contentDescription = null,
                tint = colors.content.primary,
                modifier = Modifier.size(pencil * 0.62f),
            )
        }
    }
}

/**
 * Bottom sheet explaining a manual-entry player: who added them, plus an invite button that
 * shares a message with a link.
 */
@Composable
fun OnePadelManualEntryInfoSheet(name: String?, onDismiss: () -> Unit) {
    val colors = OnePadelTheme.colors
    val context = LocalOnePadelManualEntryContext.current
    val appCtx = LocalContext.current

    // When shownName yields null, the generic title string is used instead.
    val shownName = ManualEntryInfo.shownName(name)
    val title = shownName ?: stringResource(R.string.manual_entry_title)
    val who = ManualEntryInfo.who(context)
    // The when covers all three Who cases, and only Organizer carries a first name for the format
    // argument.
    val addedBy = when (who) {
        ManualEntryInfo.Who.You -> stringResource(R.string.manual_entry_you_added)
        is ManualEntryInfo.Who.Organizer -> stringResource(R.string.manual_entry_organizer_added, who.firstName)
        ManualEntryInfo.Who.SomeOrganizer -> stringResource(R.string.manual_entry_someone_added)
    }
    // The body joins the "who added" sentence and the no-account sentence with a single space.
    val body = "$addedBy ${stringResource(R.string.manual_entry_no_account)}"

    // The named invite label is used only when a first name is extracted from name.
    val first = ManualEntryInfo.firstName(name)
    val inviteLabel =
        if (first == null) stringResource(R.string.manual_entry_invite)
        else stringResource(R.string.manual_entry_invite_named, first)
    // stringResource is composable, so the message is resolved during composition rather than
    // inside the onClick lambda.
    val shareMessage = stringResource(R.string.manual_entry_share_message)
    val shareUrl = ManualEntryInfo.shareUrl(context)

    OnePadelSheet(onDismiss = onDismiss, modifier = Modifier.testTag("manualEntry.sheet")) {
        Column(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Pencil badge tile (matches the chip marker), bigger here.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(colors.surfaces.raised, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // This is a fixed 44dp version of the marker ring, with a 1.5dp stroke, a
                    // 3.5dp dash and a 2.5dp gap. Here size is the canvas size.
                    Canvas(modifier = Modifier.size(44.dp)) {
                        val stroke = 1.5.dp.toPx()
                        drawCircle(
                            color = colors.details.icon,
                            radius = (size.minDimension - stroke) / 2f,
                            style = Stroke(
                                width = stroke,
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(3.5.dp.toPx(), 2.5.dp.toPx()),
                                    0f,
                                ),
                            ),
                        )
                    }
                    Icon(Icons.Rounded.Edit, contentDescription = null, tint = colors.content.primary)
                }
                Text(
                    title,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.headers.title,
                )
            }
            Text(body, style = MaterialTheme.typography.bodyLarge, color = colors.content.secondary)
            // Tapping invite passes the message, a space and the URL to shareText on the context
            // captured during composition.
            OnePadelPrimaryButton(
                text = inviteLabel,
                onClick = { appCtx.shareText("$shareMessage $shareUrl") },
                modifier = Modifier.testTag("manualEntry.invite"),
                icon = Icons.Rounded.Share,
            )
        }
    }
}
