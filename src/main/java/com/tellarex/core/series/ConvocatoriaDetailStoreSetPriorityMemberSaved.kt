package com.tellarex.core.series

import com.tellarex.engine.PersonID

/** Adds / removes one player from the priority queue and returns the stored membership. */
internal suspend fun ConvocatoriaDetailStore.setPriorityMemberSaved(
    seriesId: String,
    personId: PersonID,
    member: Boolean,
): Boolean? =
    client.setSeriesPriorityMember(seriesId, personId.rawValue, member)
