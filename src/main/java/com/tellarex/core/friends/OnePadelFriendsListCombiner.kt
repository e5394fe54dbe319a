package com.tellarex.core.friends

import com.tellarex.core.backend.OnePadelAddedMe
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.people.OnePadelPerson
import com.tellarex.engine.NameCollator
import com.tellarex.engine.PersonID

/** Combines the history, the signed-in person, active opponents, marks and the added-me/people pair
 *  into the renderable [OnePadelFriendsList], using the given name collator. */
internal class OnePadelFriendsListCombiner(private val collator: NameCollator) {

    /**
     * The pair comes from OnePadelFriendsPairing, so first feeds addedMe and second feeds people.
     * A null me, meaning no one is signed in, is passed on as a null leader.
     */
    suspend operator fun invoke(
        history: List<TournamentRecord>,
        me: PersonID?,
        activeOpponents: Set<PersonID>,
        marks: Map<PersonID, OnePadelFriendMark>,
        people: Pair<List<OnePadelAddedMe>, List<OnePadelPerson>>,
    ): OnePadelFriendsList =
        OnePadelFriendsListBuilder.build(
            viewer = me,
            records = history,
            marks = marks,
            hidden = activeOpponents,
            people = people.second,
            addedMe = people.first,
            collator = collator,
        )
}
