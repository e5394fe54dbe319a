/*
 * Draws the bottom navigation bar with one icon-only item per OnePadelTab entry, highlighting the
 * item that matches selected. The bar keeps no selection state of its own: tapping an item reports
 * that tab through onSelect, and the caller must pass the new tab back as selected. Each item's
 * localized title becomes its accessibility description. The MyGame item shows the profile avatar
 * when the profile has a non-blank name.
 */
package com.tellarex.app.ui.shell

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.People
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelFace
import com.tellarex.app.ui.components.OnePadelMark
import com.tellarex.app.ui.components.OnePadelTabAvatar
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * The when is an expression over the enum, so adding a tab without adding a string here fails to
 * compile.
 */
@Composable
fun OnePadelTab.title(): String = when (this) {
    OnePadelTab.Play -> stringResource(R.string.common_tab_play)
    OnePadelTab.MyGame -> stringResource(R.string.common_tab_my_game)
    OnePadelTab.Circle -> stringResource(R.string.common_tab_circle)
}

@Composable
fun OnePadelTabBar(
    selected: OnePadelTab,
    onSelect: (OnePadelTab) -> Unit,
    profile: OnePadelFace?,
    modifier: Modifier = Modifier,
) {
    // Read once and shared by the bar container and every item's icon and indicator colors.
    val colors = OnePadelTheme.colors
    // Icon-only items; the tab title is exposed as the content description.
    NavigationBar(
        modifier = modifier,
        containerColor = colors.surfaces.grouped,
        contentColor = colors.content.primary,
    ) {
        // Items appear in enum declaration order (Play, MyGame, Circle).
        OnePadelTab.entries.forEach { tab ->
            val isSelected = tab == selected
            // title() is composable, so it is resolved here and not inside the non-composable
            // semantics lambda.
            val label = tab.title()
            // Test tags use the raw value, e.g. shell.tab.myGame for MyGame. With label set to
            // null, the content description is the item's only text for accessibility.
            NavigationBarItem(
                selected = isSelected,
                onClick = { onSelect(tab) },
                icon = { TabIcon(tab, isSelected, profile) },
                label = null,
                alwaysShowLabel = false,
                modifier = Modifier
                    .testTag("shell.tab.${tab.raw}")
                    .semantics { contentDescription = label },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = colors.actions.selection,
                    indicatorColor = colors.surfaces.raised,
                    unselectedIconColor = colors.content.secondary,
                ),
            )
        }
    }
}

@Composable
private fun TabIcon(tab: OnePadelTab, selected: Boolean, profile: OnePadelFace?) {
    val colors = OnePadelTheme.colors
    when (tab) {
        // The frame tint mirrors the selected and unselected icon colors set in OnePadelTabBar.
        OnePadelTab.Play -> OnePadelMark(
            modifier = Modifier.size(24.dp),
            frameColor = if (selected) colors.actions.selection else colors.content.secondary,
        )
        OnePadelTab.MyGame -> {
            // A null profile or a blank name such as "  " falls back to the generic account icon.
            if (profile != null && profile.name.isNotBlank()) {
                OnePadelTabAvatar(profile)
            } else {
                // The description is null because the item's semantics already carry the tab
                // title.
                Icon(Icons.Rounded.AccountCircle, contentDescription = null)
            }
        }
        OnePadelTab.Circle -> Icon(Icons.Rounded.People, contentDescription = null)
    }
}
