/*
 * Fetches an occurrence's roster into a reference the caller holds, then records the roster's
 * accounts in the store's people.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import kotlin.jvm.internal.Ref

internal suspend fun ConvocatoriasStore.loadRoster(rosterRef: Ref.ObjectRef<List<RemoteOccurrenceRosterEntry>>, occurrenceId: String) {
    rosterRef.element = client.fetchOccurrenceRoster(occurrenceId)
    ConvocatoriaDetailStore.rememberAccounts(rosterRef.element, people)
}
