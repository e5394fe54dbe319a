package com.tellarex.core.people

import com.tellarex.core.backend.OnePadelBlockedPerson
import com.tellarex.core.backend.OnePadelKnownAccount
import com.tellarex.engine.PersonID

/**
 * Operacions de privacitat: bloquejos, jugadors-compte i persones ocultes.
 */
interface OnePadelPrivacyClient {
    /**
     * Every member suspends, so callers must run them from a coroutine or another suspend
     * function.
     */
    suspend fun listMyBlocks(): List<OnePadelBlockedPerson>
    suspend fun blockPerson(personId: PersonID)
    suspend fun unblockPerson(personId: PersonID)

    /**
     * Quins dels [personIds] donats són jugadors-compte de l'app.
     */
    suspend fun listAccountPersons(personIds: List<PersonID>): List<OnePadelKnownAccount>

    /**
     * Subconjunt de [personIds] marcat com a ocult.
     */
    suspend fun listHiddenPersons(personIds: List<PersonID>): Set<PersonID>
}
