/*
 * Wraps content in the OnePadel theme by providing the semantic palette, the OnePadel type scale
 * and a ripple indication. It then runs MaterialTheme with a colour scheme mapped from that
 * palette and sets the default content colour innermost. The JvmName keeps Java callers on the
 * class OnePadelThemeKt rather than OnePadelThemeKtKt, the name the file name would give.
 */
@file:JvmName("OnePadelThemeKt")

package com.tellarex.app.ui.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun OnePadelTheme(content: @Composable () -> Unit) {
    // Read once, so the composition local and the Material scheme come from the same instance.
    // There is no light or dynamic variant, and the scheme is always built with darkColorScheme.
    val colors = OnePadelNoirGold
    // These providers sit outside MaterialTheme, so OnePadelTheme.colors and
    // OnePadelTheme.typography resolve for everything inside it. Clicks use ripple feedback unless
    // a component sets its own indication.
    CompositionLocalProvider(
        LocalOnePadelColors provides colors,
        LocalOnePadelTypography provides OnePadelDefaultTypography,
        LocalIndication provides ripple(),
    ) {
        // onePadelColorScheme sends actions.fill to primary, surfaces.background to background and
        // surface, the grouped and raised surfaces to the container tiers, and states.warning to
        // error. Stock components use the default Material 3 type scale, and OnePadel styles come
        // only from OnePadelTheme.typography.
        MaterialTheme(
            colorScheme = onePadelColorScheme(colors),
            shapes = OnePadelShapes,
            typography = OnePadelMaterialTypography,
        ) {
            // Default text color for stock components
            CompositionLocalProvider(LocalContentColor provides colors.content.primary, content = content)
        }
    }
}

/** Maps the semantic palette onto M3 scheme slots. */
private fun onePadelColorScheme(c: OnePadelColors): ColorScheme = darkColorScheme(
    primary = c.actions.fill,
    onPrimary = c.actions.label,
    primaryContainer = c.surfaces.raised,
    onPrimaryContainer = c.actions.selection,
    secondary = c.content.secondary,
    onSecondary = c.actions.label,
    secondaryContainer = c.surfaces.raised,
    onSecondaryContainer = c.actions.selection,
    tertiary = c.actions.selection,
    onTertiary = c.actions.label,
    tertiaryContainer = c.surfaces.raised,
    onTertiaryContainer = c.actions.selection,
    background = c.surfaces.background,
    onBackground = c.content.primary,
    surface = c.surfaces.background,
    onSurface = c.content.primary,
    surfaceVariant = c.surfaces.raised,
    onSurfaceVariant = c.content.secondary,
    surfaceTint = c.surfaces.background,
    surfaceContainer = c.surfaces.grouped,
    surfaceContainerHigh = c.surfaces.raised,
    surfaceContainerHighest = c.surfaces.raised,
    surfaceContainerLow = c.surfaces.grouped,
    surfaceContainerLowest = c.surfaces.background,
    surfaceDim = c.surfaces.background,
    surfaceBright = c.surfaces.raised,
    outline = c.details.separator,
    outlineVariant = c.details.separator,
    scrim = c.surfaces.background,
    error = c.states.warning,
    onError = c.actions.label,
    errorContainer = c.surfaces.raised,
    onErrorContainer = c.states.warning,
    inverseSurface = c.content.primary,
    inverseOnSurface = c.actions.label,
    inversePrimary = c.goldInk,
)
