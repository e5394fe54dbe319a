package com.tellarex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellarex.app.ui.format.rememberLocale
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * The shared uppercase eyebrow row: the text is uppercased with the current
 * locale, with an optional glyph leading the text. Text and glyph are set in
 * the colour of [tone].
 * [showsMark] leads the brand mark instead of a Material glyph; the mark's
 * frame takes the tone colour.
 *
 * Accessibility: the row is merged into one node (the glyph is `contentDescription =
 * null`; the text is already the title).
 */
@Composable
fun OnePadelOverline(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    showsMark: Boolean = false,
    tone: OnePadelOverlineTone = OnePadelOverlineTone.Brand,
) {
    val colors = OnePadelTheme.colors
    // From here on, tone is the resolved Color, shadowing the enum parameter.
    val tone =
        when (tone) {
            OnePadelOverlineTone.Brand -> colors.headers.brand
            OnePadelOverlineTone.Favor -> colors.results.favor
            OnePadelOverlineTone.Neutral -> colors.content.secondary
        }
    // The glyph is sized to 14sp, converted to dp.
    val glyphSize = with(LocalDensity.current) { 14.sp.toDp() }
    Row(
        modifier = modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The brand mark takes the tone as its frame colour; the dot keeps its default.
        if (showsMark) {
            // The mark wins when showsMark is true, and icon is then ignored even if non-null.
            OnePadelMark(
                modifier = Modifier.size(glyphSize),
                frameColor = tone,
            )
        } else if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(glyphSize),
                tint = tone,
            )
        }
        // Uppercasing uses the app locale, not the device default, so locale-specific case rules
        // apply, such as Turkish dotted i.
        Text(
            text = text.uppercase(rememberLocale()),
            color = tone,
            style = OnePadelTheme.typography.overline,
        )
    }
}
