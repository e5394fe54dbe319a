package com.tellarex.core.series

import com.tellarex.core.backend.OccurrenceManualEntryRule
import com.tellarex.core.backend.OnePadelRosterName
import com.tellarex.engine.PersonID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ConvocatoriaDetailStore internal constructor(
    private val client: SeriesSyncClient,
    private val people: ConvocatoriaPeople,
    private val onChanged: () -> Unit,
) {
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * onChanged fires only after the server call and the state update both finish; if the client
     * call throws, it is never reached.
     */
    suspend fun follow(notificationsEnabled: Boolean) {
        if (!isSignedIn) { setError(ConvocatoriaError.NotSignedIn); return }
        val id = seriesId ?: return
        var followed = false
        run {
            val follow = client.setSeriesFollow(id, notificationsEnabled, route.shareToken)
            // Replace any existing follow for the same series with the fresh one.
            _state.update {
                // The id match ignores case, so ids differing only in letter case count as one
                // series; the fresh follow goes last.
                it.copy(myFollows = it.myFollows.filterNot { f -> f.seriesId.equals(follow.seriesId, ignoreCase = true) } + follow)
            }
            followed = true
        }
        if (followed) onChanged()
    }

    suspend fun unfollow() {
        if (!isSignedIn) { setError(ConvocatoriaError.NotSignedIn); return }
        val id = seriesId ?: return
        var unfollowed = false
        run {
            client.unfollowSeries(id)
            _state.update { it.copy(myFollows = it.myFollows.filterNot { f -> f.seriesId.equals(id, ignoreCase = true) }) }
            unfollowed = true
        }
        if (unfollowed) onChanged()
    }

    fun manualEntryProblem(name: String): OccurrenceManualEntryRule? {
        val clean = OnePadelRosterName.clean(name)
        val current = state.value
        val capacity = current.viewedOccurrence?.occurrence?.capacity
        return when {
            clean.isEmpty() -> OccurrenceManualEntryRule.NAME_REQUIRED
            // Counts code points, not UTF-16 chars, so a name of 60 emoji (120 chars) still
            // passes.
            clean.codePointCount(0, clean.length) > 60 ->
                OccurrenceManualEntryRule.NAME_TOO_LONG
            OnePadelRosterName.key(clean) in current.rosterNameKeys ->
                OccurrenceManualEntryRule.NAME_TAKEN
            // A null capacity means no limit; at exactly capacity the occurrence already counts as
            // full.
            capacity != null && current.occurrenceRoster.size >= capacity ->
                OccurrenceManualEntryRule.OCCURRENCE_FULL
            else -> null
        }
    }

    /** Same as [manualEntryProblem], except that an empty name is not reported. */
    fun manualEntryPreview(name: String): OccurrenceManualEntryRule? {
        val r = manualEntryProblem(name)
        return if (r == OccurrenceManualEntryRule.NAME_REQUIRED) null else r
    }

    fun canAddManualEntry(name: String): Boolean =
        manualEntryProblem(name) == null && !state.value.isSavingManualEntry

    fun manualEntrySuggestions(query: String, limit: Int = 5): List<ConvocatoriaPerson> {
        val current = state.value
        return ConvocatoriaManualEntrySuggestions.suggestions(
            people = people,
            query = query,
            rosterKeys = current.rosterNameKeys,
            assignedPeople = current.occurrenceRoster.mapNotNull { it.person }.toSet(),
            limit = limit,
        )
    }

    fun clearManualEntryError() = _state.update { it.copy(manualEntryError = null) }

    suspend fun addManualEntry(name: String, personId: PersonID?): Boolean {
        if (!isSignedIn) {
            _state.update { it.copy(manualEntryError = ConvocatoriaError.NotSignedIn) }
            return false
        }
        // Rejects a second submit while one is in flight.
        if (state.value.isSavingManualEntry) return false
        // Clears any stale error before validating, so a passing name shows no old message.
        _state.update { it.copy(manualEntryError = null) }
        manualEntryProblem(name)?.let { p ->
            _state.update { it.copy(manualEntryError = ConvocatoriaError.of(p)) }
            return false
        }
        // The finally block resets this flag even when changeRoster throws.
        _state.update { it.copy(isSavingManualEntry = true) }
        return try {
            changeRoster(onError = { error -> _state.update { it.copy(manualEntryError = error) } }) {
                // Sends the cleaned name, the same form that was validated.
                client.addManualEntry(occurrenceId, OnePadelRosterName.clean(name), personId)
            }
        } finally {
            _state.update { it.copy(isSavingManualEntry = false) }
        }
    }
}
