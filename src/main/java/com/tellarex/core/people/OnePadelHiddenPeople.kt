/*
 * Keeps two observable states in step with a privacy client: a set of hidden person IDs that is
 * saved to the key-value store, and a list of people the current account has blocked that lives
 * only in memory. The hidden set is read from storage at construction, and every method that
 * changes it writes it back through persist. Lookups in refresh and refreshAccounts turn
 * non-cancellation failures into an early return that leaves state untouched. In block, unblock
 * and loadBlocks, client errors propagate before any local change is made.
 */
package com.tellarex.core.people

import com.tellarex.core.auth.AuthStateProvider
import com.tellarex.core.backend.KeyValueStore
import com.tellarex.core.backend.OnePadelBlockedPerson
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.engine.PersonID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * People hidden from the signed-in account, plus the people that account has blocked.
 * The hidden set is persisted and cleared whenever the owning account changes.
 */
class OnePadelHiddenPeople(
    private val prefs: KeyValueStore,
    private val client: OnePadelPrivacyClient,
    private val auth: AuthStateProvider,
) {
    /**
     * Stored strings that canonicalUuid rejects are skipped, so bad entries do not stop
     * construction.
     */
    private val mutableHidden = MutableStateFlow(
        prefs.getStringList(STORAGE_KEY)
            .mapNotNull { it.canonicalUuid()?.let(::PersonID) }
            .toSet(),
    )
    val hidden: StateFlow<Set<PersonID>> = mutableHidden.asStateFlow()

    private val mutableBlockedByMe = MutableStateFlow<List<OnePadelBlockedPerson>>(emptyList())
    val blockedByMe: StateFlow<List<OnePadelBlockedPerson>> = mutableBlockedByMe.asStateFlow()

    fun accountDidChange(userId: String?) {
        // A matching owner, including null to null, returns early so the saved set survives
        // restarts for the same account.
        if (prefs.getString(OWNER_KEY) == userId) return
        mutableHidden.value = emptySet()
        mutableBlockedByMe.value = emptyList()
        persist()
        prefs.putString(OWNER_KEY, userId)
    }

    fun isHidden(personId: PersonID?): Boolean =
        personId != null && hidden.value.contains(personId)

    suspend fun refresh(personIds: List<PersonID>) {
        if (auth.currentUserId == null || personIds.isEmpty()) return
        val asked = personIds.toSet()
        // On a failed lookup this returns early, so the asked IDs keep their previous hidden
        // state.
        val found = quietly { client.listHiddenPersons(asked.toList()) } ?: return
        // Only the asked IDs are replaced: hidden {A,B}, asked {B,C}, server returns {C} gives {A}
        // plus {C}, which is {A,C}.
        mutableHidden.value = mutableHidden.value - asked + found
        persist()
    }

    suspend fun refreshAccounts(personIds: List<PersonID>, book: OnePadelPeopleBook) {
        if (auth.currentUserId == null || personIds.isEmpty()) return
        // Each returned account is passed to the book with the flag set to true.
        val accounts = quietly { client.listAccountPersons(personIds) } ?: return
        accounts.forEach { account ->
            book.rememberAccount(
                account.personId,
                account.displayName,
                account.photoUrl,
                true,
            )
        }
    }

    suspend fun loadBlocks() {
        // If this call throws, both flows stay as they were.
        val blocked = client.listMyBlocks()
        mutableBlockedByMe.value = blocked
        // Blocked people are added to the hidden set, and this method never removes anyone from
        // it.
        mutableHidden.value = mutableHidden.value + blocked.map { it.personId }
        persist()
    }

    suspend fun block(personId: PersonID, name: String?) {
        client.blockPerson(personId)
        mutableHidden.value = mutableHidden.value + personId
        // This check stops duplicate entries; a new block goes to the front, and a missing name
        // becomes an empty string.
        if (mutableBlockedByMe.value.none { it.personId == personId }) {
            mutableBlockedByMe.value =
                listOf(OnePadelBlockedPerson(personId, name ?: "")) + mutableBlockedByMe.value
        }
        persist()
    }

    suspend fun unblock(personId: PersonID) {
        client.unblockPerson(personId)
        mutableBlockedByMe.value = mutableBlockedByMe.value.filterNot { it.personId == personId }
        mutableHidden.value = mutableHidden.value - personId
        persist()
        // After the local removal, the server is asked again, so the person is hidden again if the
        // server still lists them.
        refresh(listOf(personId))
    }

    private fun persist() {
        // IDs are saved in upper case and pass through canonicalUuid again when they are read at
        // construction.
        prefs.putStringList(STORAGE_KEY, mutableHidden.value.map { it.rawValue.uppercase() })
    }

    // Runs the call, passing cancellation through and turning any other failure into null.
    private suspend fun <T> quietly(block: suspend () -> T): T? =
        try {
            block()
        } catch (error: CancellationException) {
            // The exception is rethrown so coroutine cancellation is not turned into a null
            // result.
            throw error
        } catch (_: Exception) {
            null
        }

    companion object {
        const val STORAGE_KEY = "onepadel.hiddenPeople"
        const val OWNER_KEY = "onepadel.hiddenPeople.owner"
    }
}
