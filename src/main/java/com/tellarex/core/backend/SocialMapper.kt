package com.tellarex.core.backend

import com.tellarex.engine.PersonID

/** Maps engine types and drafts to their social-graph wire rows. */
object SocialMapper {
    /** The wire row for an engine person with the given name. */
    fun person(personId: PersonID, name: String): RemotePerson =
        RemotePerson(id = uuidParam(personId.rawValue), displayName = name)

    /** A recurring series draft as its wire row, attributed to `organizerUserId`. */
    fun series(draft: TournamentSeriesDraft, organizerUserId: String): RemoteTournamentSeries =
        RemoteTournamentSeries(
            id = uuidParam(draft.id),
            organizerUserId = organizerUserId,
            title = draft.title,
            scheduleRule = draft.scheduleRule,
            timeZone = draft.timeZoneIdentifier,
        )

    /** A concrete occurrence draft as its wire row, in the scheduled state. */
    fun occurrence(draft: TournamentOccurrenceDraft): RemoteTournamentOccurrence =
        RemoteTournamentOccurrence(
            id = uuidParam(draft.id),
            seriesId = uuidParam(draft.seriesId),
            startsAt = IsoDates.millis(draft.startsAt),
            timeZone = draft.timeZoneIdentifier,
            capacity = draft.capacity,
            status = TournamentOccurrenceStatus.SCHEDULED,
        )
}
