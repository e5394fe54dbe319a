/*
 * Draws a podium card for the top three places, laid out second, first, third from left to right.
 * Each slot is a pedestal showing the avatar or paired avatars, the name, a detail line and a
 * coloured block whose height depends on rank. Because the row aligns its children to the bottom,
 * the tallest block for first place rises above the others. Each pedestal is read by screen
 * readers as one combined label rather than as its separate parts.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellarex.app.ui.theme.OnePadelTheme

@Composable
fun OnePadelPodium(
    places: List<OnePadelPodiumPlace>,
    viewerCaption: String,
    modifier: Modifier = Modifier,
) {
    // Only ranks 1 to 3 are picked, and for each rank only the first matching entry. A missing
    // rank is dropped, so the row holds fewer, wider slots.
    val ordered = listOfNotNull(
        places.firstOrNull { it.rank == 2 },
        places.firstOrNull { it.rank == 1 },
        places.firstOrNull { it.rank == 3 },
    )
    OnePadelCard(
        modifier = modifier,
        padding = 22.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Each pedestal takes weight 1f, so the slots share the row width equally whatever
            // their content.
            ordered.forEach { place -> Pedestal(place, viewerCaption) }
        }
    }
}

@Composable
private fun RowScope.Pedestal(place: OnePadelPodiumPlace, viewerCaption: String) {
    val c = OnePadelTheme.colors
    val highlighted = place.rank == 1
    val rankColor = c.podium.forRank(place.rank)
    // This label replaces every child's semantics. For example, rank 1, name X, detail "12 pts",
    // no spokenDetail and a viewer entry give "1. X, 12 pts, " followed by viewerCaption.
    val cellLabel = "${place.rank}. ${place.name}, ${place.spokenDetail ?: place.detail}" +
        if (place.isViewer) ", $viewerCaption" else ""

    Column(
        modifier = Modifier
            .weight(1f)
            .clearAndSetSemantics { contentDescription = cellLabel },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar size also sets the pair overlap below, so both grow together for first
            // place.
            val avatar = if (highlighted) 48.dp else 38.dp
            if (place.pair.isEmpty()) {
                OnePadelAvatar(face = place.face, size = avatar)
            } else {
                // Paired avatars overlap by 30% of their size.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(-avatar * 0.3f),
                    verticalAlignment = Alignment.Top,
                ) {
                    // With the 48 dp first-place avatar, each face shifts 14.4 dp onto the one
                    // before it. Later faces draw over earlier ones.
                    place.pair.forEach { face -> OnePadelAvatar(face = face, size = avatar) }
                }
            }
            PedestalName(place.name, highlighted)
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative: it has no description, and the parent semantics are
                // cleared anyway. A per-place colour overrides the theme's detail icon tint.
                place.detailIcon?.let {
                    Icon(
                        imageVector = it,
                        contentDescription = null,
                        tint = place.detailIconColor ?: c.details.icon,
                        modifier = Modifier.size(12.dp),
                    )
                }
                Text(
                    text = place.detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = c.details.metadata,
                )
            }
        }
        // The block's fill is the rank colour at 8% alpha and its border is that colour at full
        // strength. First place gets a 2 dp border, the others 1 dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(pedestalHeight(place.rank))
                .background(rankColor.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                .border(
                    width = if (highlighted) 2.dp else 1.dp,
                    color = rankColor,
                    shape = RoundedCornerShape(10.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The theme's podium rank style is kept but its size is overridden: 34 sp for first
            // place, 26 sp otherwise.
            Text(
                text = "${place.rank}",
                style = OnePadelTheme.typography.podiumRank.copy(fontSize = if (highlighted) 34.sp else 26.sp),
                color = rankColor,
            )
        }
    }
}

@Composable
private fun PedestalName(name: String, highlighted: Boolean) {
    val c = OnePadelTheme.colors
    val base = MaterialTheme.typography.bodyMedium.copy(
        fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Medium,
    )
    // Scale down from the theme's style in 5% steps while the name overflows,
    // never below 70%.
    val scale = remember(name) { mutableFloatStateOf(1f) }
    // Both font size and line height are scaled together so that the spacing keeps its
    // proportions. With a 14 sp base at scale 0.85, the text renders at 11.9 sp.
    val style = base.copy(
        fontSize = base.fontSize * scale.value,
        lineHeight = base.lineHeight * scale.value,
    )
    Text(
        text = name,
        style = style,
        color = if (highlighted) c.headers.title else c.content.primary,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        textAlign = TextAlign.Center,
        onTextLayout = { result ->
            if (result.hasVisualOverflow && scale.value > 0.7f) {
                // Writing the state triggers another layout, which checks overflow again. This
                // repeats until the name fits in two lines or the scale reaches 0.7. The maxOf
                // clamp lands the last step exactly on 0.7, which stops the loop; text still too
                // long is then ellipsized. The remember key resets the scale to 1 when the name
                // changes.
                scale.value = maxOf(0.7f, scale.value - 0.05f)
            }
        },
    )
}

/**
 * Any rank other than 1 or 2 gets the shortest block.
 */
private fun pedestalHeight(rank: Int): Dp =
    when (rank) {
        1 -> 92.dp
        2 -> 68.dp
        else -> 52.dp
    }
