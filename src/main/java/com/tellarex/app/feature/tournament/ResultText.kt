/*
 * Loads the singular term string in a composable and uppercases its first character.
 */
package com.tellarex.app.feature.tournament

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.tellarex.app.R
import java.util.Locale

@Composable
internal fun capitalizedTerm(): String {
    val term = stringResource(R.string.common_term_one)
    // Locale.ROOT keeps this uppercasing the same whatever the device language.
    return term.replaceFirstChar { it.uppercase(Locale.ROOT) }
}
