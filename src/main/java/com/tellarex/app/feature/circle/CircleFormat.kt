package com.tellarex.app.feature.circle

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import com.tellarex.app.R
import com.tellarex.core.results.OnePadelCircleRecord

/**
 * Only a count of exactly 1 takes the singular term; 0 and negatives take the plural.
 */
@Composable
fun termFor(count: Int): String =
    stringResource(if (count == 1) R.string.common_term_one else R.string.common_term_many)

/** Spells a W·T·L record out in words: wins, ties and losses, each as a
 *  plural phrase, joined with commas. */
@Composable
fun spokenRecord(record: OnePadelCircleRecord): String {
    // Each count goes in twice: once to choose the plural form, once as the format argument.
    val parts = listOf(
        pluralStringResource(R.plurals.circle_record_won, record.wins, record.wins),
        pluralStringResource(R.plurals.circle_record_tied, record.ties, record.ties),
        pluralStringResource(R.plurals.circle_record_lost, record.losses, record.losses),
    )
    return parts.joinToString(", ")
}
