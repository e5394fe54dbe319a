/*
 * Derives two watch-facing strings from phone state: a language label from the app's per-app
 * locale, and localized text for an organizer error. Both are standalone functions with no shared
 * state.
 */
package com.tellarex.app.platform.wear

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList

import com.tellarex.app.R
import com.tellarex.core.organizer.OrganizerError

/** Maps the app's per-app locale to the watch's language setting. */
fun watchLanguage(context: Context): String {
    // Per-app locales through LocaleManager exist only from API 33, so older devices report
    // "system".
    if (Build.VERSION.SDK_INT < 33) return "system"
    val manager = context.getSystemService(LocaleManager::class.java)
    val locales: LocaleList? = manager?.applicationLocales
    return when {
        locales == null || locales.isEmpty -> "system"
        // Only the first locale's language code is checked, so any other chosen language maps to
        // "english".
        locales[0]?.language == "es" -> "spanish"
        else -> "english"
    }
}

/** Localized text for an organizer error shown on the watch. */
fun watchErrorText(context: Context, error: OrganizerError): String =
    context.getString(
        when (error) {
            OrganizerError.IncompleteRoundResults -> R.string.court_error_incomplete
            OrganizerError.NegativeScore -> R.string.court_error_negative
            OrganizerError.LevelScoreRequiresWinner -> R.string.court_error_level
            else -> R.string.error_generic
        },
    )
