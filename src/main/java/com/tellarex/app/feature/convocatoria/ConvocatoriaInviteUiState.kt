package com.tellarex.app.feature.convocatoria

import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.core.friends.OnePadelFriends
import com.tellarex.core.series.ConvocatoriaInvites
import com.tellarex.engine.PersonID

/**
 * Everything the Invitar sheet renders.
 *
 * [friends] is shown as the initial chip list; [results] is the people-search
 * output. [selected] and [invited] are kept as sets of person ids.
 *
 * [marks] carries the invite mark per person (PENDING, DECLINED or ALREADY_IN).
 */
data class ConvocatoriaInviteUiState(
    val friends: List<ConvocatoriaInvitee> = emptyList(),
    val query: String = "",
    val results: List<ConvocatoriaInvitee> = emptyList(),
    val selected: Set<PersonID> = emptySet(),
    val invited: Set<PersonID> = emptySet(),
    val marks: Map<PersonID, ConvocatoriaInviteeMark> = emptyMap(),
    /** The date is a series member and the option toggle may render. */
    val offersSeriesOption: Boolean = false,
    /** Invite for the whole series instead of this day. */
    val includeSeries: Boolean = false,
    val isSending: Boolean = false,
    /** Tally of the last send, or null. */
    val tally: ConvocatoriaInvites.Tally? = null,
    /** Error from the last send, if any. */
    val error: UserFacingMessage? = null,
) {
    /** Whether the player has typed enough to engage the people search. */
    val isSearching: Boolean get() = query.trim().length >= OnePadelFriends.MINIMUM_SEARCH_LENGTH

    /** True when the last send's tally reports the date as not open. */
    val dateNotOpen: Boolean get() = tally?.dateNotOpen == true

    /** True when [id] was already invited or carries a mark. */
    fun isSettled(id: PersonID): Boolean = id in invited || id in marks
}
