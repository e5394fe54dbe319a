package com.tellarex.app.feature.convocatoria

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tellarex.app.AppContainer
import com.tellarex.core.backend.OccurrenceInviteeMark
import com.tellarex.core.backend.OnePadelUserFacingError
import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.friends.OnePadelFriends
import com.tellarex.core.series.ConvocatoriaInvites
import com.tellarex.engine.PersonID
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Invite sheet for one occurrence: the user's own friends with an account are
 * listed without searching; typing two or more characters adds matching
 * OnePadel accounts. Selected people are sent invites for the occurrence,
 * optionally for the whole series when the sheet offers that option.
 *
 * Standing per-invitee states of the occurrence and the results of each send
 * are kept as `marks`; marked rows cannot be selected again.
 */
class ConvocatoriaInviteViewModel(
    private val container: AppContainer,
    private val occurrenceId: String,
) : ViewModel() {

    private val friends = container.friends
    private val query = MutableStateFlow("")

    /** Local screen state: selection, invited people, picked names, sending
     *  progress, last send result and the per-invitee marks. */
    private data class Local(
        val selected: Set<PersonID> = emptySet(),
        val invited: Set<PersonID> = emptySet(),
        val picked: Map<PersonID, String> = emptyMap(),
        val isSending: Boolean = false,
        val tally: ConvocatoriaInvites.Tally? = null,
        val error: UserFacingMessage? = null,
        val marks: Map<String, ConvocatoriaInviteeMark> = emptyMap(),
        val offersSeriesOption: Boolean = false,
        val includeSeries: Boolean = false,
    )

    private val local = MutableStateFlow(Local())

    /** People already in the occurrence, handed over by the screen and kept
     *  out of every list. Keys are uppercased raw ids. */
    private val summoned = MutableStateFlow<Set<String>>(emptySet())

    /** Membership check by uppercased raw id, so differently cased ids match. */
    private fun isAmong(id: PersonID, keys: Set<String>): Boolean =
        id.rawValue.uppercase(Locale.ROOT) in keys

    /** Accounts matching the typed text; debounced once 2+ chars are typed. */
    @OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
    private val online = query
        .map { it.trim() }
        .distinctUntilChanged()
        .debounce { if (it.length < OnePadelFriends.MINIMUM_SEARCH_LENGTH) 0L else SEARCH_DELAY_MILLIS }
        .mapLatest { text -> friends.searchAccounts(text) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val state: StateFlow<ConvocatoriaInviteUiState> =
        combine(friends.list, query, online, local, summoned) {
            // Inside the lambda, local and summoned are the current values. They shadow the flows
            // of the same names.
            list, text, accounts, local, summoned ->
            // Own friends first, browsable without typing. Only friends with
            // an account and a name are listed; people already in are left out.
            val friendInvitees = list.friends
                .filter { it.hasAccount && it.name.isNotBlank() && !isAmong(it.personId, summoned) }
                .map { ConvocatoriaInvitee(personId = it.personId, name = it.name) }
            // Friends who also match the search are listed only once, under friends.
            val friendIds = friendInvitees.mapTo(mutableSetOf()) { it.personId }
            // Search rows need two or more trimmed characters. This matches the debounce
            // threshold, so results from an earlier, longer query are hidden once the text is
            // shortened.
            val newHere = if (text.trim().length >= OnePadelFriends.MINIMUM_SEARCH_LENGTH) {
                accounts
                    .filter { it.personId !in friendIds && it.personId != list.viewer }
                    .filterNot { isAmong(it.personId, summoned) }
                    .map {
                        ConvocatoriaInvitee(
                            personId = it.personId,
                            name = it.displayName,
                        )
                    }
            } else {
                emptyList()
            }
            val newIds = newHere.mapTo(mutableSetOf()) { it.personId }
            // A pick stays visible only while selected. Once deselected and gone from both lists,
            // it disappears.
            val alsoReachable = local.picked
                .filterKeys { personId ->
                    // Selected picks that are no longer shown as a friend or
                    // a search result stay on screen.
                    personId !in friendIds && personId !in newIds && personId in local.selected
                }
                .map { (personId, name) -> ConvocatoriaInvitee(personId = personId, name = name) }
            // Used only to pick which marks to expose. Marks of people not on screen are left out
            // of the UI state.
            val shown = friendInvitees + alsoReachable + newHere
            ConvocatoriaInviteUiState(
                query = text,
                results = alsoReachable + newHere,
                friends = friendInvitees,
                selected = local.selected,
                invited = local.invited,
                marks = marksOf(shown, local.marks),
                offersSeriesOption = local.offersSeriesOption,
                includeSeries = local.includeSeries,
                isSending = local.isSending,
                tally = local.tally,
                error = local.error,
            )
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.Eagerly, ConvocatoriaInviteUiState())

    init {
        // Both loads run concurrently. The friend list and marks fill in whenever each finishes.
        viewModelScope.launch { friends.refresh() }
        viewModelScope.launch { loadInviteeMarks() }
    }

    /**
     * Adds people already in the occurrence to the exclusion set; they are
     * never listed. Keys are uppercased raw ids.
     */
    fun excluding(people: Set<PersonID>) {
        // Ids are only ever added. A person excluded once stays excluded for the life of this view
        // model.
        summoned.update { current ->
            current + people.map { it.rawValue.uppercase(Locale.ROOT) }
        }
    }

    /**
     * Whether the sheet offers the series option; without it the series flag
     * is turned off.
     */
    fun offeringSeries(offers: Boolean) {
        // Withdrawing the offer clears the choice. Offering it again does not restore it.
        local.update { it.copy(offersSeriesOption = offers, includeSeries = offers && it.includeSeries) }
    }

    fun setIncludeSeries(include: Boolean) {
        // The flag cannot be set while the option is not offered.
        local.update { it.copy(includeSeries = include && it.offersSeriesOption) }
    }

    /** Marks of the shown people, keyed by their person id. */
    private fun marksOf(
        people: Collection<ConvocatoriaInvitee>,
        marks: Map<String, ConvocatoriaInviteeMark>,
    ): Map<PersonID, ConvocatoriaInviteeMark> = people
        .mapNotNull { invitee ->
            marks[invitee.personId.rawValue.uppercase(Locale.ROOT)]
                ?.let { invitee.personId to it }
        }
        .toMap()

    /**
     * Loads the occurrence's standing per-invitee states into the marks.
     * A person counts as DECLINED if any of their states is a decline,
     * otherwise PENDING. Fetch failures are ignored.
     */
    private suspend fun loadInviteeMarks() {
        // Signed out, no states are fetched and only marks from sends appear.
        if (!container.authStore.isAuthenticated) return
        val states = try {
            container.backend.seriesInvites.listOccurrenceInviteeStates(occurrenceId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        val loaded = states
            .mapNotNull { mark ->
                val key = mark.personId.canonicalUuid()?.uppercase(Locale.ROOT)
                    ?: return@mapNotNull null
                key to if (mark.inviteeState == OccurrenceInviteeMark.State.DECLINED) {
                    ConvocatoriaInviteeMark.DECLINED
                } else {
                    ConvocatoriaInviteeMark.PENDING
                }
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, marks) ->
                if (ConvocatoriaInviteeMark.DECLINED in marks) {
                    ConvocatoriaInviteeMark.DECLINED
                } else {
                    ConvocatoriaInviteeMark.PENDING
                }
            }
        // Marks already present locally win over loaded ones.
        local.update { it.copy(marks = loaded + it.marks) }
    }

    fun setQuery(text: String) {
        query.value = text
    }

    /** Row tap: toggles the person in the selection. Invited or marked
     *  people cannot be toggled. */
    fun toggle(invitee: ConvocatoriaInvitee) {
        local.update { current ->
            if (invitee.personId in current.invited) return@update current
            // Marks are keyed by uppercased raw id, as built in loadInviteeMarks and send.
            if (invitee.personId.rawValue.uppercase(Locale.ROOT) in current.marks) return@update current
            current.copy(
                selected = if (invitee.personId in current.selected) current.selected - invitee.personId
                else current.selected + invitee.personId,
                // Remember the name so the row can still be shown later.
                picked = current.picked + (invitee.personId to invitee.name),
                tally = null,
                error = null,
            )
        }
    }

    /** Sends invites to the selected people. */
    fun send() {
        // One snapshot drives the whole send. Toggling the series option while a request is in
        // flight does not change that request.
        val snapshot = local.value
        if (snapshot.isSending || snapshot.selected.isEmpty()) return
        // Nothing to send while the date is not open.
        if (snapshot.tally?.dateNotOpen == true) return

        val ids = snapshot.selected.toList()
        // The flag is set before launching, so a second tap sees isSending and returns early.
        local.update { it.copy(isSending = true, tally = null, error = null) }
        viewModelScope.launch {
            val tally = try {
                // Series invite only when it is offered and chosen.
                ConvocatoriaInvites.send(
                    container.backend.seriesInvites,
                    occurrenceId,
                    ids.map { it.rawValue },
                    snapshot.offersSeriesOption && snapshot.includeSeries,
                )
            } finally {
                // Runs even if the send throws, so the sheet never stays stuck in the sending
                // state. The rest of the block is skipped in that case.
                local.update { it.copy(isSending = false) }
            }
            // Delivered ids are compared with the raw ids as sent, not uppercased. Only people in
            // this request can become invited.
            val deliveredIds = ids.filterTo(mutableSetOf()) { it.rawValue in tally.delivered }
            // People already in or having declined become marks, keyed by
            // uppercased id; a decline overrides an "already in".
            val marked = buildMap<String, ConvocatoriaInviteeMark> {
                for (refused in tally.alreadyIn) put(refused.uppercase(Locale.ROOT), ConvocatoriaInviteeMark.ALREADY_IN)
                for (refused in tally.declined) put(refused.uppercase(Locale.ROOT), ConvocatoriaInviteeMark.DECLINED)
            }
            // Marked people leave the selection, and toggle refuses them afterwards. They cannot
            // be resent.
            val markedIds = ids.filterTo(mutableSetOf()) { it.rawValue.uppercase(Locale.ROOT) in marked }
            val failure = tally.error?.let {
                // The second argument is true when connectivity reports no connection.
                OnePadelUserFacingError.message(it, !container.connectivity.isConnected.value)
            }
            local.update {
                it.copy(
                    selected = it.selected - deliveredIds - markedIds,
                    invited = it.invited + deliveredIds,
                    tally = tally,
                    error = failure,
                    marks = it.marks + marked,
                )
            }
        }
    }

    private companion object {
        /**
         * Wait after the last keystroke before searching; 0 ms is used below two characters.
         */
        const val SEARCH_DELAY_MILLIS = 300L
    }
}
