package com.tellarex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow

import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * The screen scaffold shared by destinations. Centralises the top app bar treatment, scroll
 * behaviour, and background/inset handling.
 *
 * Defaults: a `LargeTopAppBar` that collapses as content scrolls (driven by `nestedScroll` on
 * the scaffold). Set [onBack] to show a back arrow. Pass [bottomBar] for screens with a bar of
 * their own. Pass [inline] = true for a single-line `TopAppBar` with optional [belowBar] content
 * underneath it. Pass [titleOnScroll] = true on an [inline] screen to fade the title in as the
 * content scrolls (uses pinned scroll behaviour so the bar stays visible).
 * Pass [onClose] to show a close button when there is no [onBack].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OnePadelScreen(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    /** Close affordance (✕), shown only when [onBack] is null. */
    onClose: (() -> Unit)? = null,
    /** Test tag applied to the back button when [onBack] is set. */
    closeTestTag: String? = null,
    /**
     * When true the title is a non-collapsing `TopAppBar` followed by [belowBar] in the same
     * top area.
     */
    inline: Boolean = false,
    /**
     * When true (`inline` screens only) the bar uses pinned scroll behaviour and the title's
     * alpha follows the bar's overlapped fraction.
     */
    titleOnScroll: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
    /** Extra top-bar content rendered below the title row inside the same bar container (inline only). */
    belowBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    val appColors = OnePadelTheme.colors
    // Two independent scroll behaviours — at most one is wired at a time.
    // `exitUntilCollapsed` collapses the large title as the content scrolls; `pinned` keeps the
    // bar fixed (used for `titleOnScroll` so only the title fades in).
    val exitUntilCollapsedBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // Both behaviours are created on every composition. Each keeps its own remembered state
    // whichever one is wired, including when inline or titleOnScroll changes.
    val pinnedBehavior = TopAppBarDefaults.pinnedScrollBehavior()

    val plainTitle: @Composable () -> Unit = {
        Text(
            text = title,
            // Single line, truncating overflow.
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // `titleOnScroll` drives the title's alpha from the pinned bar's `overlappedFraction`.
    // Otherwise `plainTitle` is used.
    val titleContent: @Composable () -> Unit = if (titleOnScroll) {
        {
            // The alpha is read inside the graphicsLayer block, so it tracks scrolling without
            // recomposing the title. overlappedFraction runs from 0 (nothing under the bar, so the
            // title is invisible but still takes its space) to 1 (fully opaque).
            Box(
                modifier = Modifier.graphicsLayer { alpha = pinnedBehavior.state.overlappedFraction },
            ) { plainTitle() }
        }
    } else {
        plainTitle
    }
    // Back takes precedence over close in the navigation slot.
    val navigationIcon: @Composable () -> Unit = {
        when {
            // With neither callback set, this when matches nothing and the navigation slot stays
            // empty.
            onBack != null ->
                IconButton(
                    onClick = onBack,
                    modifier = if (closeTestTag != null) Modifier.testTag(closeTestTag) else Modifier,
                ) {
                    // The auto-mirrored arrow flips to point the other way in right-to-left
                    // layouts.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            onClose != null ->
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, contentDescription = "Close")
                }
        }
    }

    // Connect the scaffold to whichever scroll behaviour is active, if any.
    val scrollModifier = when {
        // The non-inline branch is checked first, so titleOnScroll has no effect on a large-bar
        // screen. The caller's modifier is kept and the connection is chained after it.
        !inline -> modifier.nestedScroll(exitUntilCollapsedBehavior.nestedScrollConnection)
        // This must be the same behaviour passed to the TopAppBar below. Otherwise
        // overlappedFraction never moves and the faded title stays transparent.
        titleOnScroll -> modifier.nestedScroll(pinnedBehavior.nestedScrollConnection)
        else -> modifier
    }

    // With systemBars insets, the PaddingValues given to content include the bar and system-bar
    // space. Content must apply them to avoid drawing underneath.
    Scaffold(
        modifier = scrollModifier,
        containerColor = appColors.surfaces.background,
        contentColor = appColors.content.primary,
        contentWindowInsets = WindowInsets.systemBars,
        topBar = {
            if (inline) {
                // Inline (non-collapsing) title: the top area is a single column holding the head bar and
                // any below-bar extras, which are always visible.
                Column(
                    modifier = Modifier.background(appColors.surfaces.background),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    TopAppBar(
                        title = titleContent,
                        navigationIcon = navigationIcon,
                        actions = actions,
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = appColors.surfaces.background,
                            scrolledContainerColor = appColors.surfaces.background,
                            navigationIconContentColor = appColors.content.link,
                            titleContentColor = appColors.headers.title,
                            actionIconContentColor = appColors.content.link,
                        ),
                        // Pinned only for title-on-scroll; otherwise no scroll behaviour.
                        scrollBehavior = if (titleOnScroll) pinnedBehavior else null,
                    )
                    // This sits outside the TopAppBar, so the pinned behaviour never scrolls or
                    // recolours it. The Column's background paints behind it.
                    belowBar()
                }
            } else {
                // This always uses plainTitle, so the large bar never fades its title.
                LargeTopAppBar(
                    title = plainTitle,
                    navigationIcon = navigationIcon,
                    actions = actions,
                    expandedHeight = OnePadelLayout.largeTopBarHeight,
                    scrollBehavior = exitUntilCollapsedBehavior,
                    colors = TopAppBarDefaults.largeTopAppBarColors(
                        containerColor = appColors.surfaces.background,
                        scrolledContainerColor = appColors.surfaces.background,
                        navigationIconContentColor = appColors.content.link,
                        titleContentColor = appColors.headers.title,
                        actionIconContentColor = appColors.content.link,
                    ),
                )
            }
        },
        bottomBar = bottomBar,
        content = content,
    )
}
