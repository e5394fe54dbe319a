/*
 * Combines roster, people book, profile, hidden IDs and tournament records into one flow of
 * WatchExtras for the watch snapshot. Any upstream emission builds a fresh WatchFaces and
 * recomputes both lists.
 */
package com.tellarex.app.platform.wear

import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.people.OnePadelPeopleBook
import com.tellarex.core.profile.UserProfile
import com.tellarex.engine.PersonID
import com.tellarex.engine.Player
import com.tellarex.engine.TournamentFormatID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

fun watchExtras(
    players: Flow<List<Player>>,
    book: OnePadelPeopleBook,
    profile: Flow<UserProfile?>,
    hidden: Flow<Set<PersonID>>,
    records: Flow<List<TournamentRecord>>,
    formatName: (TournamentFormatID) -> String,
    dialect: () -> OnePadelDialect,
): Flow<WatchExtras> =
    combine(
        // Re-resolve only when the roster actually changes.
        players.distinctUntilChanged(),
        book.people,
        profile,
        hidden,
        records,
    ) { rosterPlayers, _, profileValue, hiddenIds, recordValues ->
        val faces = WatchFaces(book, profileValue, hiddenIds)
        // The book's emitted value is ignored; it only triggers recomputation, since WatchFaces
        // reads the book directly. An empty roster yields null rather than an empty list, and
        // dialect is read again on every emission.
        WatchExtras(
            roster = rosterPlayers.takeIf { it.isNotEmpty() }?.map(faces::identity),
            recentResults =
                WatchRecentResults.make(
                    recordValues,
                    profileValue?.personID,
                    faces,
                    formatName,
                    dialect(),
                ),
        )
    }
