package com.tellarex.app.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * OnePadel text styles beyond the Material 3 scale, exposed through [OnePadelTheme.typography].
 */
class OnePadelTypography(
    /** Editorial hero style. */
    val hero: TextStyle,
    /** Numeric figures such as scores and rankings. */
    val figure: TextStyle,
    /** Primary counter style. */
    val timer: TextStyle,
    /** Overline for tags and states. */
    val overline: TextStyle,
    /** Podium rank style. */
    val podiumRank: TextStyle
)
