package com.tellarex.core.friends

import com.tellarex.core.backend.OnePadelAddedMe
import com.tellarex.core.backend.OnePadelFriendMarkState
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.people.OnePadelPerson
import com.tellarex.core.results.OnePadelCircleBoardBuilder
import com.tellarex.engine.NameCollator
import com.tellarex.engine.PersonID

/**
 * Pure builder: raw layers in, read model out. Tournament friends come from the
 * viewer's circle board; a `removed` mark suppresses a person like a hidden one.
 * A manual `added` mark whose person is not already a tournament friend becomes an
 * entry without a board row.
 */
object OnePadelFriendsListBuilder {

    fun build(
        viewer: PersonID?,
        records: List<TournamentRecord>,
        marks: Map<PersonID, OnePadelFriendMark>,
        hidden: Set<PersonID>,
        people: List<OnePadelPerson>,
        addedMe: List<OnePadelAddedMe>,
        collator: NameCollator = NameCollator.default,
    ): OnePadelFriendsList {
        // The viewer, hidden persons and removed marks never appear as friends.
        fun isExcluded(id: PersonID): Boolean =
            id == viewer ||
                id in hidden ||
                marks[id]?.state == OnePadelFriendMarkState.REMOVED

        // Own add timestamp of a live manual add, if any.
        fun addedAt(id: PersonID): Long? =
            marks[id]
                ?.takeIf { it.state == OnePadelFriendMarkState.ADDED }
                ?.updatedAtEpochMillis

        // Without a viewer there are no viewer records and so no board; every friend then comes
        // from manual adds.
        val viewerRecords = viewer
            ?.let { OnePadelCircleBoardBuilder.viewerRecords(it, records) }
            .orEmpty()
        val board = if (viewer != null && viewerRecords.isNotEmpty()) {
            OnePadelCircleBoardBuilder.board(viewer, viewerRecords) { it in hidden }
        } else {
            null
        }
        // Looks up each friend's anchor record. A lastRecordId missing from the board's records
        // yields a null anchor.
        val recordsById = board?.records?.associateBy { it.id } ?: emptyMap()
        val peopleById = people.associateBy { it.id }

        // One entry per person: layer 1 is filled first and layer 2 skips ids already present, so
        // a tournament friend keeps its board row even with an added mark. The later sort is
        // stable, so full ties keep this insertion order.
        val entries = LinkedHashMap<PersonID, OnePadelFriendEntry>()

        // Layer 1 ‚Äî the tournament shared-history set.
        for (circle in board?.others ?: emptyList()) {
            if (isExcluded(circle.personID)) continue
            // A tournament friend's recency comes only from a live added mark. Without one it
            // stays null and sorts after all dated entries, e.g. 300, null, 100 → 300, 100, null.
            val person = peopleById[circle.personID]
            // The person's name from the people book, falling back to the board's name.
            entries[circle.personID] = OnePadelFriendEntry(
                personId = circle.personID,
                name = person?.name?.takeIf { it.isNotBlank() } ?: circle.name,
                hasAccount = person?.hasAccount == true,
                circle = circle,
                lastRecord = circle.lastRecordId?.let { recordsById[it] },
                addedAtEpochMillis = addedAt(circle.personID),
            )
        }

        // Layer 2 ‚Äî manual adds not already present as tournament friends.
        for (mark in marks.values) {
            val personId = mark.personId
            if (mark.state != OnePadelFriendMarkState.ADDED) continue
            if (entries.containsKey(personId) || isExcluded(personId)) continue
            val person = peopleById[personId]
            // The name falls back to the mark's display name, then to "". A mark display name
            // alone counts as a claimed profile.
            entries[personId] = OnePadelFriendEntry(
                personId = personId,
                name = person?.name?.takeIf { it.isNotBlank() } ?: mark.displayName ?: "",
                hasAccount = person?.hasAccount == true || mark.displayName != null,
                circle = null,
                lastRecord = null,
                addedAtEpochMillis = mark.updatedAtEpochMillis,
            )
        }

        // Newest first by recency, unknown (null) last; ties by localized name.
        val sortedFriends = entries.values.sortedWith(
            compareByDescending<OnePadelFriendEntry> { it.recencyEpochMillis }
                .thenComparator { a, b -> collator.compare(a.name, b.name) },
        )

        // "Added me" minus friends, anyone with a mark and excluded persons; newest first.
        val addedMeFiltered = addedMe
            .filter { row ->
                row.personId !in entries &&
                    row.personId !in marks &&
                    !isExcluded(row.personId)
            }
            .sortedByDescending { it.addedAtEpochMillis }

        return OnePadelFriendsList(
            viewer = viewer,
            board = board,
            friends = sortedFriends,
            addedMe = addedMeFiltered,
        )
    }
}
