package com.tellarex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import com.tellarex.core.results.OnePadelResultEntry
import com.tellarex.core.results.OnePadelResultLibrary

/**
 * Routes to the tournament record when an entry matches the occurrence; otherwise it falls back to
 * the bare occurrence route.
 */
fun occurrenceRoute(occurrenceId: String, entries: List<OnePadelResultEntry>): OnePadelRoute =
    OnePadelResultLibrary.entryForOccurrence(occurrenceId, entries)
        ?.let { OnePadelRoute.Tournament(it.record.id) }
        ?: OnePadelRoute.Occurrence(occurrenceId)

@Composable
fun rememberOnePadelNavigation(
    owner: String? = null,
): OnePadelNavigation =
    rememberSaveable(saver = OnePadelNavigation.saver()) {
        OnePadelNavigation(
            OnePadelTab.Play,
            emptyMap(),
            owner,
        )
    }
