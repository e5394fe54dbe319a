/*
 * Chooses how to show a single choice among options, depending on the width it is given and the
 * text size. The public composable measures every label with the base label style against an equal
 * share of the width and settles on one of two private renderers. One renderer is a row of
 * equal-height segmented buttons, which may use a shrunken font; the other is a drop-down. In
 * both, each pick goes back to the caller through onSelect, and the drop-down's open state is the
 * only state kept inside this file.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.isAccessibilityTextSize

/**
 * Segmented-button selector that picks its rendering from the available width:
 *
 * 1. Segmented buttons at the base label style when every word of every label
 *    fits its 1/N share of the width (longer labels wrap to at most two lines).
 * 2. Segmented buttons with a scaled-down label when the widest label fits at
 *    80% up to 100% of the base size.
 * 3. A drop-down menu otherwise, and always when accessibility text sizes are
 *    active (see [isAccessibilityTextSize]).
 */
@Composable
fun <T> OnePadelSegmentedRow(
    options: List<T>,
    selection: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    compact: Boolean = false,
    optionTag: ((T) -> String)? = null,
    label: (T) -> String,
) {
    // Compact mode halves the inner padding. The same value also shrinks or widens the label space
    // measured below, so measuring and rendering stay in step.
    val horizontalPadding = if (compact) 6.dp else 12.dp
    val baseStyle = MaterialTheme.typography.labelLarge
    val textMeasurer = rememberTextMeasurer()
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Label space per button is the width divided among the options, minus the padding on both
        // sides and a further 2.dp, converted to pixels. With 360.dp, three options and 12.dp
        // padding, this gives 120 − 24 − 2 = 94.dp. The coercion keeps the division defined when
        // the list is empty.
        val itemWidthPx = with(LocalDensity.current) {
            (maxWidth / options.size.coerceAtLeast(1) - horizontalPadding * 2 - 2.dp).toPx()
        }
        // Each label is measured on one line and the smallest ratio of space to width is kept, so
        // the widest label relative to its share decides. At density 2, a 188px space and a 220px
        // label give 188 / 220 ≈ 0.855.
        val scaleToFit = options.minOf { itemWidthPx / textMeasurer.measure(label(it), baseStyle, maxLines = 1).size.width }

        // A single word wider than its button has no break point to wrap on.
        val wordsFit = options.all { option ->
            label(option).split(' ').all { word -> textMeasurer.measure(word, baseStyle).size.width <= itemWidthPx }
        }
        // A ratio of 1 or more means every label already fits at base size, so no scaling applies.
        // Below 0.80 the text would get too small, so that case is left to word wrapping or the
        // menu.
        val fitsAtLeastSmaller = scaleToFit < 1f && scaleToFit >= 0.80f
        val largeTextActive = isAccessibilityTextSize()

        // The menu is used only when wrapping cannot help either, because some word is too wide
        // even though the labels as a whole don't fit at 80%.
        if (largeTextActive || (!fitsAtLeastSmaller && !wordsFit)) {
            OnePadelSegmentedMenu(options, selection, onSelect, modifier, testTag, label)
        } else {
            // Scaled 1% below the exact fit.
            val style = if (fitsAtLeastSmaller) baseStyle.copy(fontSize = baseStyle.fontSize * (scaleToFit - 0.01f)) else baseStyle
            // The caller's test tag goes on the button row here, while the menu path puts it on
            // its clickable row instead. The tag therefore reaches whichever control is shown.
            val segmented = modifier.then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            OnePadelSegmentedButtons(options, selection, onSelect, segmented, horizontalPadding, style, optionTag, label)
        }
    }
}

/** Connected equal-width segmented buttons sharing one [labelStyle]. */
@Composable
private fun <T> OnePadelSegmentedButtons(
    options: List<T>,
    selection: T,
    onSelect: (T) -> Unit,
    modifier: Modifier,
    horizontalPadding: Dp,
    labelStyle: TextStyle,
    optionTag: ((T) -> String)?,
    label: (T) -> String,
) {
    val colors = OnePadelTheme.colors
    // The minimum intrinsic height, together with fillMaxHeight on each button, makes every button
    // as tall as the tallest one. If one label wraps to two lines, its neighbours stretch to
    // match.
    SingleChoiceSegmentedButtonRow(modifier = modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        // The index and the option count give each button the shape for its position in the row.
        options.forEachIndexed { index, option ->
            val dynamicColors = SegmentedButtonDefaults.colors(
                activeContainerColor = colors.surfaces.raised,
                activeContentColor = colors.actions.selection,
                activeBorderColor = colors.details.separator,
                inactiveContainerColor = colors.surfaces.background,
                inactiveContentColor = colors.content.secondary,
                inactiveBorderColor = colors.details.separator,
            )
            val tagged = Modifier.fillMaxHeight().then(if (optionTag != null) Modifier.testTag(optionTag(option)) else Modifier)
            // Selection is decided by equality, so a selection that is not in options leaves no
            // button selected. The empty icon lambda stops the default selected-state icon from
            // taking label space that the width calculation did not allow for.
            SegmentedButton(
                selected = option == selection,
                onClick = { onSelect(option) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                modifier = tagged,
                colors = dynamicColors,
                contentPadding = PaddingValues(horizontal = horizontalPadding),
                icon = {},
            ) {
                // Long labels wrap to at most two lines, then ellipsize.
                Text(text = label(option), textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis, style = labelStyle)
            }
        }
    }
}

/** Drop-down picker used when the segmented buttons don't fit. */
@Composable
private fun <T> OnePadelSegmentedMenu(
    options: List<T>,
    selection: T,
    onSelect: (T) -> Unit,
    modifier: Modifier,
    testTag: String?,
    label: (T) -> String,
) {
    val colors = OnePadelTheme.colors
    // The open flag starts closed each time this branch enters composition, for example after a
    // width change switches away from the segmented buttons and back.
    var expanded by remember { mutableStateOf(false) }
    // The selected label is computed once and used both as the visible text and as the
    // accessibility state description.
    val selectedLabel = label(selection)

    // The Box is the parent the DropdownMenu is positioned against, so the menu opens at the
    // trigger row.
    Box(modifier = modifier.fillMaxWidth()) {
        // Clickable comes before padding, so the whole raised background, at least the minimum
        // touch-target height, reacts to taps.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
                    .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
                    .background(colors.surfaces.raised, OnePadelLayout.controlShape)
                    .clickable(role = Role.DropdownList) { expanded = true }
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .semantics { stateDescription = selectedLabel },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = selectedLabel,
                modifier = Modifier.weight(1f),
                color = colors.actions.selection,
                style = MaterialTheme.typography.labelLarge,
            )
            // The chevron has no description because the row's drop-down role and state
            // description already say what it does.
            Icon(
                imageVector = Icons.Rounded.ExpandMore,
                contentDescription = null,
                tint = colors.details.icon,
            )
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            options.forEach { option ->
                val optionIsSelected = option == selection
                // Clicking an item closes the menu before reporting the choice, so the menu is
                // already set to close when onSelect recomposes the parent.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = label(option),
                            color = if (optionIsSelected) colors.actions.selection else colors.content.primary,
                        )
                    },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    },
                    modifier =
                        Modifier.semantics {
                            // Each item presents itself as a radio button with its selected state,
                            // so assistive tools read the menu as a single choice.
                            role = Role.RadioButton
                            selected = optionIsSelected
                        },
                    trailingIcon =
                        if (optionIsSelected) {
                            {
                                Icon(
                                    imageVector = Icons.Rounded.Check,
                                    contentDescription = null,
                                    tint = colors.actions.selection,
                                )
                            }
                        } else {
                            // Only the selected item gets the check mark; the others pass no
                            // trailing icon at all.
                            null
                        },
                )
            }
        }
    }
}
