/*
 * Renders a play card with an overline, a text column, an optional round scoreboard, a decorative
 * court sketch and a primary button. PlayRetaCard lays these out in that order and passes any
 * RoundScoreboardModel to the private RoundScoreboard, which reads its label, current, total and
 * spoken values. The court sketch is skipped when isAccessibilityTextSize() is true. The caller's
 * onClick and testTag go only to the button.
 */
package com.tellarex.app.feature.play

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelCourtSketch
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.isAccessibilityTextSize
import com.tellarex.app.ui.theme.tabular

/**
 * The subtitle and scoreboard parameters default to null, and a null value leaves that element out
 * of the layout entirely.
 */
@Composable
fun PlayRetaCard(
    overline: String,
    icon: ImageVector,
    title: String,
    detail: String,
    button: String,
    testTag: String,
    onClick: () -> Unit,
    subtitle: String? = null,
    scoreboard: RoundScoreboardModel? = null,
) {
    val colors = OnePadelTheme.colors

    OnePadelCard(padding = 22.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            OnePadelOverline(text = overline, icon = icon)

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // weight(1f) gives the text column all the row width left after the 116dp sketch
                // and the 16dp gap, or the full width when the sketch is skipped.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        color = colors.headers.title,
                    )
                    // The subtitle is held to one line with an ellipsis. The title and detail
                    // texts have no maxLines, so they wrap as far as needed.
                    if (subtitle != null) {
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.content.secondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Text(
                        text = detail,
                        style = MaterialTheme.typography.bodyLarge,
                        color = colors.content.secondary,
                    )
                    if (scoreboard != null) {
                        RoundScoreboard(scoreboard, Modifier.padding(top = 4.dp))
                    }
                }
                // At accessibility text sizes the sketch is dropped, so the enlarged text can use
                // the whole row.
                if (!isAccessibilityTextSize()) {
                    OnePadelCourtSketch(
                        lineWidth = 10.dp,
                        modifier = Modifier.width(116.dp),
                    )
                }
            }

            // The testTag parameter is applied only to this button, so UI tests locate the card's
            // action through the tag the caller supplies.
            OnePadelPrimaryButton(
                text = button,
                onClick = onClick,
                icon = Icons.AutoMirrored.Rounded.ArrowForward,
                modifier = Modifier.testTag(testTag),
            )
        }
    }
}

/**
 * Draws the label in uppercase, then the current value in a large style followed by the total with
 * a slash in a smaller style. For example, current 3 and total 9 appear as "3" and "/9".
 */
@Composable
private fun RoundScoreboard(
    model: RoundScoreboardModel,
    modifier: Modifier = Modifier,
) {
    val colors = OnePadelTheme.colors
    // The modifier order matters. The border is applied before the padding, so it surrounds the
    // padded content. clearAndSetSemantics replaces the child texts' semantics with model.spoken,
    // so accessibility services get one description instead of the separate label and numbers.
    Row(
        modifier = modifier
            .border(1.dp, colors.details.separator, RoundedCornerShape(8.dp))
            .clearAndSetSemantics { contentDescription = model.spoken }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = model.label.uppercase(),
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            ),
            color = colors.details.metadata,
        )
        // Bottom alignment lines up the bottoms of the large current value and the smaller total.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = model.current.toString(),
                style = tabular(MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)),
                color = colors.onCourt.timer,
            )
            Text(
                text = "/${model.total}",
                style = tabular(MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)),
                color = colors.onCourt.marker,
            )
        }
    }
}
