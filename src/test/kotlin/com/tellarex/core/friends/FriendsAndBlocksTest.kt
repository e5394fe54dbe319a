/*
 * Signs up two accounts, Ana and Ben, on separate stub devices whenever the test class is built.
 * OnePadelFriends and OnePadelHiddenPeople are wired over each device's backend with in-memory
 * preferences and stores. The tests check that a friend mark shows in the adder's list and, after
 * refresh, in the other account's addedMe. They check that a block hides both ways, drops the
 * friend and refuses new marks until unblocked. They also check that locally kept hidden people
 * belong to one account.
 */
package com.tellarex.core.friends

import com.tellarex.core.backend.SupabaseBackend
import com.tellarex.core.people.OnePadelHiddenPeople
import com.tellarex.core.people.OnePadelPeopleBook
import com.tellarex.core.people.asPrivacyClient
import com.tellarex.core.store.InMemoryDocumentStore
import com.tellarex.core.sync.MemoryPrefs
import com.tellarex.core.sync.device
import com.tellarex.core.sync.eventually
import com.tellarex.core.sync.signUp
import com.tellarex.engine.PersonID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.tellarex.core.sync.close
import stubs.BackendStub

/** Friend marks and blocks between two accounts, joined as AppContainer joins them, against the backend replacement. */
class FriendsAndBlocksTest {
    private val stub = BackendStub.start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val ana = stub.device()
    /**
     * runBlocking makes each sign-up finish during construction, returning the account's PersonID
     * before any test runs.
     */
    private val anaPerson = runBlocking { ana.signUp(stub, "ana@example.com", "Ana") }
    private val ben = stub.device()
    private val benPerson = runBlocking { ben.signUp(stub, "ben@example.com", "Ben") }

    /**
     * hidden defaults to a flow of an empty set, so no one is hidden. The block test passes
     * OnePadelHiddenPeople.hidden instead, so that blocks reach the friend list.
     */
    private fun friends(backend: SupabaseBackend, viewer: PersonID, hidden: Flow<Set<PersonID>> = flowOf(emptySet())) =
        OnePadelFriends(backend.friendMarks, MemoryPrefs(), backend.authStore, OnePadelPeopleBook(InMemoryDocumentStore()),
            flowOf(emptyList()), flowOf(viewer), hidden, scope)

    private fun hiddenPeople(backend: SupabaseBackend) =
        OnePadelHiddenPeople(MemoryPrefs(), backend.sync.asPrivacyClient(), backend.authStore)

    private fun OnePadelFriends.listed() = list.value.friends.map { it.personId }

    @After
    fun stop() {
        scope.cancel()
        stub.close()
    }

    @Test
    fun addedFriendIsListedAndSeenByTheOtherAccountUntilRemoved() = runBlocking {
        val anaFriends = friends(ana, anaPerson)
        assertEquals(OnePadelFriendChange.SAVED, anaFriends.add(benPerson, "Ben", null, hasAccount = true))
        // The list updates asynchronously, hence eventually; Ben's side changes only when refresh
        // pulls from the server.
        eventually { anaFriends.listed() == listOf(benPerson) }
        assertEquals("Ben", anaFriends.list.value.friends.single().name)
        val benFriends = friends(ben, benPerson)
        benFriends.refresh()
        assertEquals(listOf(anaPerson), benFriends.addedMe.value.map { it.personId })

        assertEquals(OnePadelFriendChange.SAVED, anaFriends.remove(benPerson))
        eventually { anaFriends.listed().isEmpty() }
        benFriends.refresh()
        assertTrue(benFriends.addedMe.value.isEmpty())
    }

    @Test
    fun blockHidesBothWaysDropsTheFriendAndUnblockRestores() = runBlocking {
        val anaHidden = hiddenPeople(ana)
        val anaFriends = friends(ana, anaPerson, anaHidden.hidden)
        anaFriends.add(benPerson, "Ben", null, hasAccount = true)
        eventually { anaFriends.listed() == listOf(benPerson) }

        anaHidden.block(benPerson, "Ben")
        assertEquals(listOf("Ben"), anaHidden.blockedByMe.value.map { it.displayName })
        // The block alone removes Ben from Ana's friend list, with no call to remove.
        eventually { anaFriends.listed().isEmpty() }
        val benHidden = hiddenPeople(ben)
        benHidden.refresh(listOf(anaPerson))
        assertTrue(benHidden.isHidden(anaPerson))
        // Once Ana has blocked him, Ben's own attempt to add Ana is answered REFUSED.
        assertEquals(OnePadelFriendChange.REFUSED, friends(ben, benPerson).add(anaPerson, "Ana", null, hasAccount = true))

        anaHidden.unblock(benPerson)
        assertFalse(anaHidden.isHidden(benPerson))
        benHidden.refresh(listOf(anaPerson))
        assertFalse(benHidden.isHidden(anaPerson))
    }

    @Test
    fun hiddenPeopleAreKeptForTheirAccountOnly() = runBlocking {
        // Sharing prefs lets the reopened instance see what the first stored. The hidden set is
        // already there before accountDidChange, kept for Ana's id, and empty after switching to
        // Ben's.
        val prefs = MemoryPrefs()
        val anaId = ana.authStore.currentUserId
        OnePadelHiddenPeople(prefs, ana.sync.asPrivacyClient(), ana.authStore).apply {
            accountDidChange(anaId)
            block(benPerson, "Ben")
        }
        val reopened = OnePadelHiddenPeople(prefs, ana.sync.asPrivacyClient(), ana.authStore)
        assertTrue(reopened.isHidden(benPerson))
        reopened.accountDidChange(anaId)
        assertTrue(reopened.isHidden(benPerson))
        reopened.accountDidChange(ben.authStore.currentUserId)
        assertTrue(reopened.hidden.value.isEmpty())
    }
}
