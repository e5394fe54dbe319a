/*
 * Wraps a SupabaseSyncClient as an OnePadelPrivacyClient by sending each of the five calls
 * unchanged to the receiver. The JvmName annotation sets the name of the class Java sees for these
 * top-level functions.
 */
@file:JvmName("OnePadelHiddenPeopleKt")

package com.tellarex.core.people

import com.tellarex.core.backend.OnePadelBlockedPerson
import com.tellarex.core.backend.OnePadelKnownAccount
import com.tellarex.core.backend.SupabaseSyncClient
import com.tellarex.engine.PersonID

fun SupabaseSyncClient.asPrivacyClient(): OnePadelPrivacyClient =
    object : OnePadelPrivacyClient {
        // The this@asPrivacyClient qualifier is needed because a plain call would resolve to the
        // object's own override and call itself.
        override suspend fun listHiddenPersons(personIds: List<PersonID>): Set<PersonID> =
            this@asPrivacyClient.listHiddenPersons(personIds)

        override suspend fun listAccountPersons(personIds: List<PersonID>): List<OnePadelKnownAccount> =
            this@asPrivacyClient.listAccountPersons(personIds)

        override suspend fun listMyBlocks(): List<OnePadelBlockedPerson> =
            this@asPrivacyClient.listMyBlocks()

        override suspend fun blockPerson(personId: PersonID) {
            this@asPrivacyClient.blockPerson(personId)
        }

        override suspend fun unblockPerson(personId: PersonID) {
            this@asPrivacyClient.unblockPerson(personId)
        }
    }
