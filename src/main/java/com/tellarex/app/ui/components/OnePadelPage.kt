package com.tellarex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.theme.OnePadelLayout

/**
 * The scrolling body of a screen: [padding] is the scaffold's inner padding, and the content is an
 * [OnePadelPageStack] centred at the readable width.
 */
@Composable
fun OnePadelPage(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(0.dp),
    spacing: Dp = OnePadelLayout.sectionSpacing,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OnePadelPageStack(spacing = spacing, content = content)
    }
}

/**
 * The page column without scrolling, for callers that scroll themselves: page margins, the
 * readable maximum width and [spacing] between sections.
 */
@Composable
fun OnePadelPageStack(
    modifier: Modifier = Modifier,
    spacing: Dp = OnePadelLayout.sectionSpacing,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .widthIn(max = OnePadelLayout.maxContentWidth)
            .fillMaxWidth()
            .padding(horizontal = OnePadelLayout.pageMargin, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}
