package com.tellarex.core.friends

import com.tellarex.core.backend.OnePadelAddedMe
import com.tellarex.core.people.OnePadelPerson

/** Pairs the added-me list with the people list so both can travel as one combined feed value. */
internal object OnePadelFriendsPairing : suspend (
    List<OnePadelAddedMe>, List<OnePadelPerson>,
) -> Pair<List<OnePadelAddedMe>, List<OnePadelPerson>> {
    /**
     * Order matters: first is the added-me list, second is the people list, and the combiner reads
     * them that way.
     */
    override suspend fun invoke(
        addedMe: List<OnePadelAddedMe>,
        people: List<OnePadelPerson>,
    ): Pair<List<OnePadelAddedMe>, List<OnePadelPerson>> =
        Pair(addedMe, people)
}
