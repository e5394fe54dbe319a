package com.tellarex.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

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
    val podiumRank: TextStyle,
    /** Bold call-outs on court, such as the timer's state. */
    val labelLarge: TextStyle,
)

/** Tabular (fixed-width) digits, so figures line up and do not shift while they change. */
fun TextStyle.tabular(): TextStyle = copy(fontFeatureSettings = "tnum")

/** [style] with tabular digits. */
@JvmName("tabularStyle")
fun tabular(style: TextStyle): TextStyle = style.tabular()

/** The app's only OnePadel scale, built on the system font. */
internal val OnePadelDefaultTypography = OnePadelTypography(
    hero = TextStyle(fontSize = 34.sp, lineHeight = 40.sp, fontWeight = FontWeight.Bold),
    figure = TextStyle(fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold).tabular(),
    timer = TextStyle(fontSize = 48.sp, lineHeight = 56.sp, fontWeight = FontWeight.Bold).tabular(),
    overline = TextStyle(fontSize = 11.sp, lineHeight = 14.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp),
    podiumRank = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.ExtraBold).tabular(),
    labelLarge = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp),
)

/** The Material 3 scale with its defaults; components read sizes from it. */
internal val OnePadelMaterialTypography = Typography()

/** Reads outside OnePadelTheme get the default scale rather than failing. */
internal val LocalOnePadelTypography: ProvidableCompositionLocal<OnePadelTypography> =
    staticCompositionLocalOf { OnePadelDefaultTypography }
