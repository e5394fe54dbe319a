package com.tellarex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.format.catalogOrdinal
import com.tellarex.app.ui.format.catalogOrdinalSuffix
import com.tellarex.app.ui.format.rememberIsSpanish
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import java.util.Locale

/**
 * OnePadel design system — finish place component.
 *
 * Ordinal number + trophy for 1st + of-total, with a spoken semantic announcement. Uses tabular
 * numerals for the ordinal number.
 */

/**
 * The ordinal for a finishing [place] as a single short token:
 *
 * - Spanish — `{n}.º`.
 * - Otherwise — the locale catalogue's ordinal, falling back to the number plus the English suffix.
 */
fun finishOrdinal(place: Int, isSpanish: Boolean, locale: Locale = Locale.getDefault()): String = when {
    // Spanish ignores the locale and the catalogue.
    isSpanish -> "$place.º"
    else -> catalogOrdinal(place, locale) ?: "$place${englishSuffix(place)}"
}

/**
 * The ordinal suffix alone: `º` for Spanish, otherwise the locale catalogue's suffix, falling back
 * to the English suffix.
 */
fun finishOrdinalSuffix(place: Int, isSpanish: Boolean, locale: Locale = Locale.getDefault()): String =
    when {
        isSpanish -> "º"
        else -> catalogOrdinalSuffix(place, locale) ?: englishSuffix(place)
    }

/** English ordinal suffix (st, nd, rd, th), with 11–13 taking "th". */
private fun englishSuffix(n: Int): String {
    // Negative places leave negative remainders here and fall through to "th".
    val mod100 = n % 100
    // Checked before the last digit so that 11, 12, 13 and 111 take "th", while 21 gives "21st"
    // and 112 gives "112th".
    if (mod100 in 11..13) return "th"
    return when (n % 10) {
        1 -> "st"
        2 -> "nd"
        3 -> "rd"
        else -> "th"
    }
}

/**
 * Spoken finishing place for the semantics announcement: the winner uses
 * [R.string.common_place_won_cd], others [R.string.common_place_finished_cd] with the ordinal.
 */
@Composable
fun finishPlaceSpoken(place: Int, of: Int, isSpanish: Boolean = rememberIsSpanish()): String =
    if (place == 1) {
        // The winner's phrase takes only the total, and no ordinal is passed.
        stringResource(R.string.common_place_won_cd, of)
    } else {
        stringResource(R.string.common_place_finished_cd, finishOrdinal(place, isSpanish), of)
    }

@Composable
fun OnePadelFinishPlace(
    place: Int,
    of: Int,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    val colors = OnePadelTheme.colors
    val isSpanish = rememberIsSpanish()
    // Built with the same isSpanish as the visible ordinal, so the spoken and the shown forms
    // agree.
    val announcement = finishPlaceSpoken(place, of, isSpanish)
    val color = when (place) {
        1 -> colors.results.achievement
        else -> colors.headers.title
    }

    Row(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = announcement
        },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (place == 1) {
            Icon(
                imageVector = Icons.Rounded.EmojiEvents,
                contentDescription = null,
                modifier = Modifier.size(if (compact) 14.dp else 20.dp),
                tint = colors.results.achievement
            )
        }
        // Tabular numerals keep each digit the same width.
        Text(
            text = finishOrdinal(place, isSpanish),
            color = color,
            maxLines = 1,
            style = (if (compact) MaterialTheme.typography.labelMedium else MaterialTheme.typography.titleLarge)
                .tabular()
                .copy(fontWeight = FontWeight.Bold)
        )
        Text(
            text = stringResource(R.string.common_place_of, of),
            color = colors.content.secondary,
            maxLines = 1,
            style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium
        )
    }
}
