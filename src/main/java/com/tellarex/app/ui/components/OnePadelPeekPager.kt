/*
 * Shows a list as a horizontal row of equal-width cards that snap to the start edge, leaving part
 * of the next card visible when there is more than one item; the caller's card lambda draws each
 * item.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Card horizontal con snap al inicio y ancho “peek” para ver
 * que hay más ítems. [card] se pinta dentro de un ancho fijo por slot.
 */
@Composable
fun <T> OnePadelPeekPager(
    items: List<T>,
    modifier: Modifier = Modifier,
    key: ((T) -> Any)? = null,
    card: @Composable (T) -> Unit,
) {
    val peekWidth = 28.dp
    val spacing = 12.dp
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // With a 360dp parent and several items, each card is 332dp, so after snapping 16dp of the
        // next card shows (28dp minus 12dp spacing); a single item fills the whole width.
        val cardWidth = if (items.size > 1) maxWidth - peekWidth else maxWidth
        val listState = rememberLazyListState()
        // Sharing listState lets flings settle with an item's leading edge at the row start.
        val flingBehavior = rememberSnapFlingBehavior(listState, SnapPosition.Start)
        LazyRow(
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top,
            flingBehavior = flingBehavior,
        ) {
            // A given key function is applied to each index's item; when null, the row keys items
            // by position.
            items(
                items.size,
                key = if (key != null) { { key(items[it]) } } else null,
            ) { index ->
                Box(modifier = Modifier.width(cardWidth)) {
                    card(items[index])
                }
            }
        }
    }
}
