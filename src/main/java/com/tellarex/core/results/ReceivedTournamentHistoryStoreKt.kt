@file:JvmName("ReceivedTournamentHistoryStoreKt")

package com.tellarex.core.results

import com.tellarex.core.model.TournamentRecord

/** Orders by record date, newest first, then by record id ascending. */
fun <T> newestFirst(record: (T) -> TournamentRecord): Comparator<T> =
    compareByDescending<T> { record(it).dateEpochMillis }.thenBy { record(it).id }
