/*
 * Builds a scrollable bottom sheet that explains one tournament format, drawing its text from
 * formatRulesContent for the given format. From top to bottom it shows an optional order overline
 * and a title beside a Done button, then the bullet rules, then two label/value rows, then a
 * free-points note that is the same for every format. RuleBullet and SpecRow draw the repeated
 * rows, and RuleBullet is public with a compact flag for a smaller variant. Both the sheet's own
 * dismissal and the Done button call the same onDismiss.
 */
package com.tellarex.app.ui.format

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.engine.TournamentFormatID

/**
 * Explains what a format is and how it behaves, read from [formatRulesContent]. The explanation sits
 * up front; the format's picks (players / classification) are rendered as settings rows beneath,
 * followed by the free-points note.
 */
@Composable
public fun FormatRulesSheet(format: TournamentFormatID, onDismiss: () -> Unit) {
    val colors = OnePadelTheme.colors
    // Resolved once per composition, and every section below reads from this single content
    // object.
    val content = formatRulesContent(format)
    OnePadelSheet(onDismiss = onDismiss) {
        // Padding is applied after verticalScroll, so it sits inside the scrolled content and the
        // bottom sectionSpacing scrolls into view at the end rather than staying fixed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = OnePadelLayout.pageMargin)
                .padding(bottom = OnePadelLayout.sectionSpacing),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // Title block, with the Done action on the trailing edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives this column whatever width is left after the Done button is
                // measured, so a long title wraps instead of pushing the button away.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The overline appears only when orderInSeven is non-null, and that value is
                    // substituted into the localized format string.
                    content.orderInSeven?.let {
                        OnePadelOverline(stringResource(R.string.format_order_of_seven, it))
                    }
                    // When cardTitle is null, this falls back to the format's localized name.
                    Text(
                        text = content.cardTitle ?: format.localizedName(),
                        color = colors.headers.title,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
                // The test tag lets UI tests find the Done action, which dismisses the sheet just
                // as the sheet itself does.
                OnePadelLinkButton(
                    text = stringResource(R.string.common_done),
                    onClick = onDismiss,
                    modifier = Modifier.testTag("format.rules.done"),
                )
            }

            // Short rules.
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Rules are drawn in list order, and an empty list leaves this column empty.
                content.rules.forEach { RuleBullet(it) }
            }

            // Settings-row rules: players, then classification.
            Column {
                // The order is fixed: players, a divider, then classification.
                SpecRow(content.players)
                OnePadelDivider()
                SpecRow(content.classification)
            }

            // This note comes from fixed string resources, not from the format's content, so it
            // reads the same for every format.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = stringResource(R.string.setup_free_points_title),
                    color = colors.headers.title,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = stringResource(R.string.setup_free_points_body),
                    color = colors.content.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** One short rule line with a small bullet. */
@Composable
public fun RuleBullet(rule: String, modifier: Modifier = Modifier, compact: Boolean = false) {
    val colors = OnePadelTheme.colors
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The top offset is 8dp in compact mode and 10dp otherwise, matching the smaller
        // bodyMedium or larger bodyLarge text so the 5dp dot sits beside the first line.
        Box(
            modifier = Modifier
                .padding(top = if (compact) 8.dp else 10.dp)
                .size(5.dp)
                .background(colors.headers.brand, CircleShape)
                // Decorative: the rule text already conveys the meaning.
                .semantics { hideFromAccessibility() },
        )
        // The rule string goes through boldMarkdown before display, and compact mode switches the
        // style to bodyMedium.
        Text(
            text = boldMarkdown(rule),
            color = colors.content.primary,
            style = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
        )
    }
}

/** A setting row with its label/value merged for screen readers (no tappable affordance). */
@Composable
private fun SpecRow(spec: FormatRulesContent.Spec) {
    val colors = OnePadelTheme.colors
    // An empty semantics block with mergeDescendants makes screen readers read label and value as
    // one node, with no click action added.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Label and value both take weight 1f, so each gets half of the row's width.
        Text(
            text = spec.label,
            modifier = Modifier.weight(1f),
            color = colors.content.secondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The value is end-aligned so it lines up on the trailing edge, and a long value wraps
        // within its half.
        Text(
            text = spec.value,
            modifier = Modifier.weight(1f),
            color = colors.headers.title,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.End,
        )
    }
}
