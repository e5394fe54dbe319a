package com.tellarex.core.backend

import com.tellarex.engine.PersonID

/** Reads and sets the user's friend marks. */
interface OnePadelFriendMarksClient {
    /** The user's friend marks. */
    suspend fun listFriendMarks(): List<OnePadelRemoteFriendMark>

    /** Marks or unmarks a player, and reports the server's reply. */
    suspend fun setFriendMark(personId: PersonID, state: OnePadelFriendMarkState): OnePadelFriendMarkReply

    /** Accounts matching a search query. */
    suspend fun searchAccounts(query: String): List<OnePadelKnownAccount>

    /** Players who marked the signed-in user. */
    suspend fun listAddedMe(): List<OnePadelAddedMe>

    /** Suggested people; none by default. */
    suspend fun suggestPeople(): List<OnePadelSuggestedPerson> = emptyList()
}
