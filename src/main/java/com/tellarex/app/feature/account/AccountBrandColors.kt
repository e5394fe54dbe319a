/*
 * Fixed, fully opaque ARGB colors for the sign-in buttons: a dark and a light Google set, each
 * with fill, border and label, plus Facebook and WhatsApp fills and white.
 */
package com.tellarex.app.feature.account

import androidx.compose.ui.graphics.Color

/**
 * Brand palette used by the account screens.
 */
internal object AccountBrandColors {
    val googleFill: Color = Color(0xFF131314)
    val googleBorder: Color = Color(0xFF8E918F)
    val googleLabel: Color = Color(0xFFE3E3E3)
    /**
     * The googleLight values are the light-background counterparts of googleFill, googleBorder and
     * googleLabel.
     */
    val googleLightFill: Color = Color(0xFFFFFFFF)
    val googleLightBorder: Color = Color(0xFF747775)
    val googleLightLabel: Color = Color(0xFF1F1F1F)
    val facebookFill: Color = Color(0xFF1877F2)
    val white: Color = Color(0xFFFFFFFF)
    val whatsappFill: Color = Color(0xFF0B7A4B)
}
