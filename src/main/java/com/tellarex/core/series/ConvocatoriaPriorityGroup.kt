package com.tellarex.core.series

import com.tellarex.core.backend.OnePadelKnownAccount
import com.tellarex.core.backend.RemoteSeriesPriorityPerson
import java.text.Normalizer
import java.util.Locale

/**
 * The rules behind choosing who is on a priority group: searching the listed people and the
 * known accounts, flagging members, and adding an account to the list.
 */
object ConvocatoriaPriorityGroup {

    /** What the panel has to show for the query as it stands. */
    sealed interface Search {
        /** Under two trimmed characters. */
        data object TooShort : Search
        /** Nobody to offer. [isSearching] tells whether a search is still running. */
        data class Empty(val isSearching: Boolean) : Search
        /**
         * Returned only when at least one of the two lists is non-empty.
         */
        data class Found(
            val listed: List<RemoteSeriesPriorityPerson>,
            val accounts: List<OnePadelKnownAccount>,
        ) : Search
    }

    /**
     * What the panel has to show for [query]: the listed [people] whose name matches, and the
     * [accounts] not already on [people], judged by id ignoring case.
     */
    fun search(
        query: String,
        people: List<RemoteSeriesPriorityPerson>,
        accounts: List<OnePadelKnownAccount>,
        isSearching: Boolean,
    ): Search {
        val term = query.trim()
        // Blank and one-character queries stop here, before any matching.
        if (term.length < 2) return Search.TooShort
        // Ids are lowercased, as added compares them; entries without a person exclude no account.
        val taken = people.mapNotNull { it.person?.rawValue?.lowercase(Locale.ROOT) }.toSet()
        val listed = people.filter { matches(it.displayName, term) }
        val found = accounts.filter { it.personId.rawValue.lowercase(Locale.ROOT) !in taken }
        // isSearching lets the panel tell a running search from a finished one with no results.
        if (listed.isEmpty() && found.isEmpty()) return Search.Empty(isSearching)
        return Search.Found(listed, found)
    }

    /** True when [query] appears in [name], ignoring case and diacritics ("Jose" finds "José"). */
    fun matches(name: String, query: String): Boolean =
        fold(name).contains(fold(query.trim()))

    // Decomposes, drops combining marks and lowercases.
    private fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase(Locale.ROOT)

    /** [people] with the member flag set to [member] for [personId]; everyone else unchanged. */
    fun marked(
        people: List<RemoteSeriesPriorityPerson>,
        personId: String,
        member: Boolean,
    ): List<RemoteSeriesPriorityPerson> =
        people.map { if (it.personId == personId) it.copy(isMember = member) else it }

    /**
     * [people] with [account] added as a member, placed before the first non-member. An entry
     * already listed for the same person (ignoring case) is removed first.
     */
    fun added(
        people: List<RemoteSeriesPriorityPerson>,
        account: OnePadelKnownAccount,
    ): List<RemoteSeriesPriorityPerson> {
        val ref = account.personId.rawValue
        // Entries whose person is null are always kept, since a null raw value never equals the
        // account's id.
        val without = people.filter { !it.person?.rawValue.equals(ref, ignoreCase = true) }
        val person = RemoteSeriesPriorityPerson(
            personId = ref,
            displayName = account.displayName,
            photoUrl = account.photoUrl,
            isMember = true,
            hasAccount = true,
        )
        // The old entry is removed first so the boundary is counted on the final list. E.g.
        // members A, B then non-member C: the account lands between B and C; with no non-member it
        // goes last.
        val boundary = without.indexOfFirst { !it.isMember }.let { if (it == -1) without.size else it }
        return without.subList(0, boundary) + person + without.subList(boundary, without.size)
    }

    /** How many of [people] are members. */
    fun memberCount(people: List<RemoteSeriesPriorityPerson>): Int =
        people.count { it.isMember }
}
