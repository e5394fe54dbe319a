/*
 * Maps the Material 3 shape scale to the app's radii and checks for a large font scale; JvmName
 * fixes the Java facade class name.
 */
@file:JvmName("OnePadelLayoutKt")

package com.tellarex.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * medium and large reuse the OnePadelLayout shapes, so their radii follow it.
 */
internal val OnePadelShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = OnePadelLayout.controlShape,
    large = OnePadelLayout.cardShape,
    extraLarge = RoundedCornerShape(28.dp),
)

// True when the system font scale is at least 1.5.
@Composable
public fun isAccessibilityTextSize(): Boolean =
    LocalDensity.current.fontScale >= 1.5f
